package com.tallero.ts;

import com.tallero.node.NodePKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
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
 * Delta class for TimeSeries.
 */
public class TimeSeriesDelta implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable
{
    @SuppressWarnings("hiding")
    private static final long serialVersionUID = SerialVersionHelper.getUID(TimeSeriesDelta.class);

    /**
     * Written as the first int of every packed non-null delta and checked by _readPackedImpl.
     * Changing it makes earlier packed data fail with StreamCorruptedException. It must stay
     * distinct from the null marker written by _writePackedImpl.
     */
    static final int PACKED_FORM_VERSION = -1000037208;

    /**
     * A delta instance indicating that no property values have changed.
     */
    public static final TimeSeriesDelta NO_CHANGE = new TimeSeriesDelta();

    /**
     * Flag that indicates the PK property has changed.
     */
    public final static long PK_CHANGED = 0x0000000000000001L;
    /**
     * Flag that indicates the time0 property has changed.
     */
    public final static long TIME0_CHANGED = 0x0000000000000002L;
    /**
     * Flag that indicates the time1 property has changed.
     */
    public final static long TIME1_CHANGED = 0x0000000000000004L;
    /**
     * Flag that indicates the time2 property has changed.
     */
    public final static long TIME2_CHANGED = 0x0000000000000008L;
    /**
     * Flag that indicates the symbol property has changed.
     */
    public final static long SYMBOL_CHANGED = 0x0000000000000010L;
    /**
     * Flag that indicates the seriesName property has changed.
     */
    public final static long SERIES_NAME_CHANGED = 0x0000000000000020L;
    /**
     * Flag that indicates the rawData property has changed.
     */
    public final static long RAW_DATA_CHANGED = 0x0000000000000040L;
    /**
     * Flag that indicates the ageBracket property has changed.
     */
    public final static long AGE_BRACKET_CHANGED = 0x0000000000000080L;
    /**
     * Flag that indicates the allowedViewingNodes property has changed.
     */
    public final static long ALLOWED_VIEWING_NODES_CHANGED = 0x0000000000000100L;

    /**
     * Mask that includes changed flags for const properties.
     */
    public final static long CONST_PROPERTIES = 0x0000000000000177L;
    /**
     * Mask that includes changed flags for persistent properties.
     */
    public final static long PERSISTENT_PROPERTIES = 0x000000000000017FL;
    /**
     * Mask that includes changed flags for all properties.
     */
    public final static long ALL_PROPERTIES = 0x00000000000001FFL;

    // Cached hash code; zero means not yet computed, so a computed value is never zero.
    private transient int _hash;

    // Bit field whose bits are set for those properties that have changed.
    long _changed;

    /**
     * Each field holds a new value only while its bit in _changed is set. While the bit is clear,
     * the field keeps its default and is ignored by equals, hashCode and every serialized form.
     */
    private TimeSeriesPK _pk;
    private long _time0;
    private long _time1;
    private long _time2;
    private String _symbol;
    private String _seriesName;
    private String _rawData;
    private long _ageBracket;
    private NodePKSet _allowedViewingNodes;

    /**
     * Initializes an empty TimeSeriesDelta object. This empty delta indicates that no fields have changed.
     */
    public TimeSeriesDelta()
    {
    }

    /**
     * Initializes a TimeSeriesDelta object such that when applied to the oldSeries argument, its property values
     * will be set to the newSeries argument's current property values. If the oldSeries argument is null then all
     * property values are taken from newSeries.
     *
     * @param oldSeries TimeSeries that represents the current persistent state.
     * @param newSeries TimeSeries that represents the desired persistent state.
     */
    public TimeSeriesDelta(TimeSeries oldSeries, TimeSeries newSeries)
    {
        // A mask of -1L has every bit set, so every property is compared.
        this(oldSeries, newSeries, -1L);
    }

    /**
     * Initializes a TimeSeriesDelta object based on a specific change mask.
     *
     * @param oldSeries TimeSeries that represents the current persistent state.
     * @param newSeries TimeSeries that represents the desired persistent state.
     * @param changeMask A mask for specific properties that should be included in the delta.
     */
    public TimeSeriesDelta(
        TimeSeries oldSeries,
        TimeSeries newSeries,
        long changeMask)
    {
        // Passing the same non-null instance twice yields an empty delta without reading any
        // property.
        if (oldSeries == newSeries && newSeries != null) {
            return;
        }

        TimeSeriesPK oldPk;
        TimeSeriesPK newPk;
        // With a null oldSeries, every selected property counts as changed. Otherwise a reference
        // property counts as changed only when the two values are not the same object and either
        // one is null or equals fails; two nulls count as unchanged. newSeries is read for every
        // selected property, so it must not be null.
        if ((changeMask & PK_CHANGED) != 0
            && (oldSeries == null ||
                 ((oldPk = oldSeries.getPK()) != (newPk = newSeries.getPK())
                  && (oldPk == null || newPk == null || !oldPk.equals(newPk))))) {
            _changed |= PK_CHANGED;
            _pk = newSeries.getPK();
        }
        // Primitive properties are compared by value.
        if ((changeMask & TIME0_CHANGED) != 0
            && (oldSeries == null || oldSeries.getTime0() != newSeries.getTime0())) {
            _changed |= TIME0_CHANGED;
            _time0 = newSeries.getTime0();
        }
        if ((changeMask & TIME1_CHANGED) != 0
            && (oldSeries == null || oldSeries.getTime1() != newSeries.getTime1())) {
            _changed |= TIME1_CHANGED;
            _time1 = newSeries.getTime1();
        }
        if ((changeMask & TIME2_CHANGED) != 0
            && (oldSeries == null || oldSeries.getTime2() != newSeries.getTime2())) {
            _changed |= TIME2_CHANGED;
            _time2 = newSeries.getTime2();
        }
        String oldSymbol;
        String newSymbol;
        if ((changeMask & SYMBOL_CHANGED) != 0
            && (oldSeries == null ||
                 ((oldSymbol = oldSeries.getSymbol()) != (newSymbol = newSeries.getSymbol())
                  && (oldSymbol == null || newSymbol == null || !oldSymbol.equals(newSymbol))))) {
            _changed |= SYMBOL_CHANGED;
            _symbol = newSeries.getSymbol();
        }
        String oldSeriesName;
        String newSeriesName;
        if ((changeMask & SERIES_NAME_CHANGED) != 0
            && (oldSeries == null ||
                 ((oldSeriesName = oldSeries.getSeriesName()) != (newSeriesName = newSeries.getSeriesName())
                  && (oldSeriesName == null || newSeriesName == null || !oldSeriesName.equals(newSeriesName))))) {
            _changed |= SERIES_NAME_CHANGED;
            _seriesName = newSeries.getSeriesName();
        }
        String oldRawData;
        String newRawData;
        if ((changeMask & RAW_DATA_CHANGED) != 0
            && (oldSeries == null ||
                 ((oldRawData = oldSeries.getRawData()) != (newRawData = newSeries.getRawData())
                  && (oldRawData == null || newRawData == null || !oldRawData.equals(newRawData))))) {
            _changed |= RAW_DATA_CHANGED;
            _rawData = newSeries.getRawData();
        }
        if ((changeMask & AGE_BRACKET_CHANGED) != 0
            && (oldSeries == null || oldSeries.getAgeBracket() != newSeries.getAgeBracket())) {
            _changed |= AGE_BRACKET_CHANGED;
            _ageBracket = newSeries.getAgeBracket();
        }
        NodePKSet oldNodes;
        NodePKSet newNodes;
        if ((changeMask & ALLOWED_VIEWING_NODES_CHANGED) != 0
            && (oldSeries == null ||
                 ((oldNodes = oldSeries.getAllowedViewingNodes()) != (newNodes = newSeries.getAllowedViewingNodes())
                  && (oldNodes == null || newNodes == null || !oldNodes.equals(newNodes))))) {
            _changed |= ALLOWED_VIEWING_NODES_CHANGED;
            _allowedViewingNodes = newSeries.getAllowedViewingNodes();
        }
    }

    /**
     * Indicates whether this is an empty delta object that indicates no changes in property values. Equivalent to
     * <code>getChanged() == 0</code>.
     */
    public boolean isEmpty()
    {
        // Also true for NO_CHANGE and for deltas built from the same non-null instance passed
        // twice.
        return 0 == _changed;
    }

    /**
     * Returns a bit set for properties that have changed.
     */
    public long getChanged()
    {
        return _changed;
    }

    /**
     * Indicates if the PK value has changed.
     *
     * @return <code>true</code> if the PK property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isPKChanged()
    {
        return 0 != (_changed & PK_CHANGED);
    }

    /**
     * Returns a new PK value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the PK property, if known.
     *
     * @throws IllegalStateException If there is no new PK value available.
     */
    public TimeSeriesPK getNewPK()
    {
        // The bit decides, not the field. Null is a valid new value for reference properties, so a
        // PK changed to null returns null while an unchanged PK throws.
        if (0 == (_changed & PK_CHANGED)) {
            throw new IllegalStateException("no new PK value available");
        }
        return _pk;
    }

    /**
     * Returns a copy of this delta with a new PK value.
     *
     * @return A delta that has the new PK value <code>pk</code> applied.
     */
    public TimeSeriesDelta withSetPK(TimeSeriesPK pk)
    {
        // The mask is ~PK_CHANGED: everything except the PK bit is copied, then PK is set. Each
        // withSet method follows this pattern with its own bit cleared, and this delta is left
        // unchanged.
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFFEL);
        result._changed |= PK_CHANGED;
        result._pk = pk;
        return result;
    }

    /**
     * Indicates if the time0 value has changed.
     *
     * @return <code>true</code> if the time0 property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isTime0Changed()
    {
        return 0 != (_changed & TIME0_CHANGED);
    }

    /**
     * Returns a new time0 value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the time0 property, if known.
     *
     * @throws IllegalStateException If there is no new time0 value available.
     */
    public long getNewTime0()
    {
        if (0 == (_changed & TIME0_CHANGED)) {
            throw new IllegalStateException("no new time0 value available");
        }
        return _time0;
    }

    /**
     * Returns a copy of this delta with a new time0 value.
     *
     * @return A delta that has the new time0 value <code>time0</code> applied.
     */
    public TimeSeriesDelta withSetTime0(long time0)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFFDL);
        result._changed |= TIME0_CHANGED;
        result._time0 = time0;
        return result;
    }

    /**
     * Indicates if the time1 value has changed.
     *
     * @return <code>true</code> if the time1 property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isTime1Changed()
    {
        return 0 != (_changed & TIME1_CHANGED);
    }

    /**
     * Returns a new time1 value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the time1 property, if known.
     *
     * @throws IllegalStateException If there is no new time1 value available.
     */
    public long getNewTime1()
    {
        if (0 == (_changed & TIME1_CHANGED)) {
            throw new IllegalStateException("no new time1 value available");
        }
        return _time1;
    }

    /**
     * Returns a copy of this delta with a new time1 value.
     *
     * @return A delta that has the new time1 value <code>time1</code> applied.
     */
    public TimeSeriesDelta withSetTime1(long time1)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFFBL);
        result._changed |= TIME1_CHANGED;
        result._time1 = time1;
        return result;
    }

    /**
     * Indicates if the time2 value has changed.
     *
     * @return <code>true</code> if the time2 property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isTime2Changed()
    {
        return 0 != (_changed & TIME2_CHANGED);
    }

    /**
     * Returns a new time2 value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the time2 property, if known.
     *
     * @throws IllegalStateException If there is no new time2 value available.
     */
    public long getNewTime2()
    {
        if (0 == (_changed & TIME2_CHANGED)) {
            throw new IllegalStateException("no new time2 value available");
        }
        return _time2;
    }

    /**
     * Returns a copy of this delta with a new time2 value.
     *
     * @return A delta that has the new time2 value <code>time2</code> applied.
     */
    public TimeSeriesDelta withSetTime2(long time2)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFF7L);
        result._changed |= TIME2_CHANGED;
        result._time2 = time2;
        return result;
    }

    /**
     * Indicates if the symbol value has changed.
     *
     * @return <code>true</code> if the symbol property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isSymbolChanged()
    {
        return 0 != (_changed & SYMBOL_CHANGED);
    }

    /**
     * Returns a new symbol value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the symbol property, if known.
     *
     * @throws IllegalStateException If there is no new symbol value available.
     */
    public String getNewSymbol()
    {
        if (0 == (_changed & SYMBOL_CHANGED)) {
            throw new IllegalStateException("no new symbol value available");
        }
        return _symbol;
    }

    /**
     * Returns a copy of this delta with a new symbol value.
     *
     * @return A delta that has the new symbol value <code>symbol</code> applied.
     */
    public TimeSeriesDelta withSetSymbol(String symbol)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFEFL);
        result._changed |= SYMBOL_CHANGED;
        result._symbol = symbol;
        return result;
    }

    /**
     * Indicates if the seriesName value has changed.
     *
     * @return <code>true</code> if the seriesName property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isSeriesNameChanged()
    {
        return 0 != (_changed & SERIES_NAME_CHANGED);
    }

    /**
     * Returns a new seriesName value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the seriesName property, if known.
     *
     * @throws IllegalStateException If there is no new seriesName value available.
     */
    public String getNewSeriesName()
    {
        if (0 == (_changed & SERIES_NAME_CHANGED)) {
            throw new IllegalStateException("no new seriesName value available");
        }
        return _seriesName;
    }

    /**
     * Returns a copy of this delta with a new seriesName value.
     *
     * @return A delta that has the new seriesName value <code>seriesName</code> applied.
     */
    public TimeSeriesDelta withSetSeriesName(String seriesName)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFDFL);
        result._changed |= SERIES_NAME_CHANGED;
        result._seriesName = seriesName;
        return result;
    }

    /**
     * Indicates if the rawData value has changed.
     *
     * @return <code>true</code> if the rawData property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isRawDataChanged()
    {
        return 0 != (_changed & RAW_DATA_CHANGED);
    }

    /**
     * Returns a new rawData value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the rawData property, if known.
     *
     * @throws IllegalStateException If there is no new rawData value available.
     */
    public String getNewRawData()
    {
        if (0 == (_changed & RAW_DATA_CHANGED)) {
            throw new IllegalStateException("no new rawData value available");
        }
        return _rawData;
    }

    /**
     * Returns a copy of this delta with a new rawData value.
     *
     * @return A delta that has the new rawData value <code>rawData</code> applied.
     */
    public TimeSeriesDelta withSetRawData(String rawData)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFFBFL);
        result._changed |= RAW_DATA_CHANGED;
        result._rawData = rawData;
        return result;
    }

    /**
     * Indicates if the ageBracket value has changed.
     *
     * @return <code>true</code> if the ageBracket property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isAgeBracketChanged()
    {
        return 0 != (_changed & AGE_BRACKET_CHANGED);
    }

    /**
     * Returns a new ageBracket value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the ageBracket property, if known.
     *
     * @throws IllegalStateException If there is no new ageBracket value available.
     */
    public long getNewAgeBracket()
    {
        if (0 == (_changed & AGE_BRACKET_CHANGED)) {
            throw new IllegalStateException("no new ageBracket value available");
        }
        return _ageBracket;
    }

    /**
     * Returns a copy of this delta with a new ageBracket value.
     *
     * @return A delta that has the new ageBracket value <code>ageBracket</code> applied.
     */
    public TimeSeriesDelta withSetAgeBracket(long ageBracket)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFF7FL);
        result._changed |= AGE_BRACKET_CHANGED;
        result._ageBracket = ageBracket;
        return result;
    }

    /**
     * Indicates if the allowedViewingNodes value has changed.
     *
     * @return <code>true</code> if the allowedViewingNodes property value has changed; otherwise returns
     * <code>false</code>.
     */
    public boolean isAllowedViewingNodesChanged()
    {
        return 0 != (_changed & ALLOWED_VIEWING_NODES_CHANGED);
    }

    /**
     * Returns a new allowedViewingNodes value that, if set, would reflect the current object's state. Throws
     * an exception if there is no new value.
     *
     * @return The new value of the allowedViewingNodes property, if known.
     *
     * @throws IllegalStateException If there is no new allowedViewingNodes value available.
     */
    public NodePKSet getNewAllowedViewingNodes()
    {
        if (0 == (_changed & ALLOWED_VIEWING_NODES_CHANGED)) {
            throw new IllegalStateException("no new allowedViewingNodes value available");
        }
        return _allowedViewingNodes;
    }

    /**
     * Returns a copy of this delta with a new allowedViewingNodes value.
     *
     * @return A delta that has the new allowedViewingNodes value <code>allowedViewingNodes</code> applied.
     */
    public TimeSeriesDelta withSetAllowedViewingNodes(NodePKSet allowedViewingNodes)
    {
        TimeSeriesDelta result = (TimeSeriesDelta)cloneSubset(0xFFFFFFFFFFFFFEFFL);
        result._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        result._allowedViewingNodes = allowedViewingNodes;
        return result;
    }

    /**
     * The argument must be a TimeSeriesDelta or the cast throws ClassCastException. Its values
     * take precedence over this delta's.
     */
    public BusinessObjectDelta join(BusinessObjectDelta otherDelta)
    {
        return join(new TimeSeriesDelta[] { this, (TimeSeriesDelta)otherDelta });
    }

    public void applyTo(BusinessObject object)
    {
        // An empty delta returns before touching the interceptor, so no before or after callback
        // fires.
        if (0 == _changed) {
            return;
        }

        // Throws ClassCastException for any other BusinessObject type.
        TimeSeries s = (TimeSeries)object;
        BusinessObject.Interceptor icptr = s._getInterceptor();
        // The interceptor is detached before the setters run, so no single setter can report
        // through it. The whole delta is reported as one before/after pair instead.
        s._setInterceptor(null);
        // The before-state is taken ahead of the first setter, so the after callback receives the
        // state from before any change.
        Object txnBeforeState = (null == icptr ? null : icptr.businessObjectBeforeTransientChange(s));
        try {
            // Properties are set in the fixed bit order, PK first.
            if (0 != (_changed & PK_CHANGED)) {
                s.setPK(_pk);
            }
            if (0 != (_changed & TIME0_CHANGED)) {
                s.setTime0(_time0);
            }
            if (0 != (_changed & TIME1_CHANGED)) {
                s.setTime1(_time1);
            }
            if (0 != (_changed & TIME2_CHANGED)) {
                s.setTime2(_time2);
            }
            if (0 != (_changed & SYMBOL_CHANGED)) {
                s.setSymbol(_symbol);
            }
            if (0 != (_changed & SERIES_NAME_CHANGED)) {
                s.setSeriesName(_seriesName);
            }
            if (0 != (_changed & RAW_DATA_CHANGED)) {
                s.setRawData(_rawData);
            }
            if (0 != (_changed & AGE_BRACKET_CHANGED)) {
                s.setAgeBracket(_ageBracket);
            }
            if (0 != (_changed & ALLOWED_VIEWING_NODES_CHANGED)) {
                s.setAllowedViewingNodes(_allowedViewingNodes);
            }
        } finally {
            // This runs even if a setter throws. The interceptor is reattached first and is then
            // told the change finished, with the before-state captured above.
            if (null != icptr) {
                s._setInterceptor(icptr);
                icptr.businessObjectAfterTransientChange(s, txnBeforeState);
            }
        }
    }

    /**
     * Only bits set both in this delta and in changeMask survive. For example, CONST_PROPERTIES is
     * 0x177, so cloneSubset(CONST_PROPERTIES) drops the time2 (0x8) and ageBracket (0x80) bits.
     * PERSISTENT_PROPERTIES, 0x17F, drops only ageBracket, and ALL_PROPERTIES, 0x1FF, keeps all
     * nine.
     */
    public BusinessObjectDelta cloneSubset(long changeMask)
    {
        TimeSeriesDelta d = new TimeSeriesDelta();
        final long changed = this.getChanged();
        final long newChanged = changed & changeMask;
        d._changed = newChanged;

        // Reference values are shared with the copy, not duplicated. The getters cannot throw here
        // because each is called only when its bit is in newChanged.
        if (0 != (newChanged & PK_CHANGED)) {
            d._pk = this.getNewPK();
        }
        if (0 != (newChanged & TIME0_CHANGED)) {
            d._time0 = this.getNewTime0();
        }
        if (0 != (newChanged & TIME1_CHANGED)) {
            d._time1 = this.getNewTime1();
        }
        if (0 != (newChanged & TIME2_CHANGED)) {
            d._time2 = this.getNewTime2();
        }
        if (0 != (newChanged & SYMBOL_CHANGED)) {
            d._symbol = this.getNewSymbol();
        }
        if (0 != (newChanged & SERIES_NAME_CHANGED)) {
            d._seriesName = this.getNewSeriesName();
        }
        if (0 != (newChanged & RAW_DATA_CHANGED)) {
            d._rawData = this.getNewRawData();
        }
        if (0 != (newChanged & AGE_BRACKET_CHANGED)) {
            d._ageBracket = this.getNewAgeBracket();
        }
        if (0 != (newChanged & ALLOWED_VIEWING_NODES_CHANGED)) {
            d._allowedViewingNodes = this.getNewAllowedViewingNodes();
        }

        return d;
    }

    /**
     * Lists the names selected by changeMask, not by this delta's own change set, in fixed bit
     * order. An empty mask leaves sb untouched.
     */
    public StringBuilder appendFieldNames(
        StringBuilder sb,
        long changeMask,
        String separator)
    {
        // The flag puts the separator only between names, never before the first one.
        boolean first = true;

        if (0 != (changeMask & PK_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("PK");
        }
        if (0 != (changeMask & TIME0_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("time0");
        }
        if (0 != (changeMask & TIME1_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("time1");
        }
        if (0 != (changeMask & TIME2_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("time2");
        }
        if (0 != (changeMask & SYMBOL_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("symbol");
        }
        if (0 != (changeMask & SERIES_NAME_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("seriesName");
        }
        if (0 != (changeMask & RAW_DATA_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("rawData");
        }
        if (0 != (changeMask & AGE_BRACKET_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("ageBracket");
        }
        if (0 != (changeMask & ALLOWED_VIEWING_NODES_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("allowedViewingNodes");
        }

        return sb;
    }

    /**
     * Unlike appendFieldNames, this reads values through the getNew methods. changeMask must
     * therefore be a subset of getChanged(), or IllegalStateException is thrown partway through,
     * leaving sb partly appended.
     */
    public StringBuilder appendFieldValues(
        StringBuilder sb,
        long changeMask,
        String separator,
        String nameValueSeparator)
    {
        boolean first = true;

        if (0 != (changeMask & PK_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("PK").append(nameValueSeparator).append(this.getNewPK());
        }
        if (0 != (changeMask & TIME0_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("time0").append(nameValueSeparator).append(this.getNewTime0());
        }
        if (0 != (changeMask & TIME1_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("time1").append(nameValueSeparator).append(this.getNewTime1());
        }
        if (0 != (changeMask & TIME2_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("time2").append(nameValueSeparator).append(this.getNewTime2());
        }
        if (0 != (changeMask & SYMBOL_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("symbol").append(nameValueSeparator).append(this.getNewSymbol());
        }
        if (0 != (changeMask & SERIES_NAME_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("seriesName").append(nameValueSeparator).append(this.getNewSeriesName());
        }
        if (0 != (changeMask & RAW_DATA_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("rawData").append(nameValueSeparator).append(this.getNewRawData());
        }
        if (0 != (changeMask & AGE_BRACKET_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("ageBracket").append(nameValueSeparator).append(this.getNewAgeBracket());
        }
        if (0 != (changeMask & ALLOWED_VIEWING_NODES_CHANGED)) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append("allowedViewingNodes").append(nameValueSeparator).append(this.getNewAllowedViewingNodes());
        }

        return sb;
    }

    /**
     * Returns a delta instance that represents the combination of all delta arguments.
     * Properties in a later argument take precedence over properties in earlier arguments.
     *
     * @return A delta instance that applies all argument deltas.
     */
    public static TimeSeriesDelta join(TimeSeriesDelta[] deltas)
    {
        // Covers the whole array; later elements override earlier ones.
        return join(deltas, 0, deltas.length);
    }

    /**
     * Returns a delta instance that represents the combination of all delta arguments.
     * Properties in a later argument take precedence over properties in earlier arguments.
     *
     * @return A delta instance that applies all argument deltas.
     */
    public static TimeSeriesDelta join(TimeSeriesDelta[] deltas, int offset, int length)
    {
        // A zero length gives an empty delta. A null element within the range throws
        // NullPointerException.
        TimeSeriesDelta result = new TimeSeriesDelta();
        // Walk from the last delta back to the first, so that for each property the latest delta
        // wins. For example, joining {time0=1} then {time0=2} yields time0=2.
        for (int i = offset + length - 1; i >= offset; --i) {
            TimeSeriesDelta d = deltas[i];
            long changed = d.getChanged();
            // Drop bits already taken from a later delta, so an earlier delta cannot overwrite
            // their values.
            changed &= ~result._changed;
            if (0 != (changed & PK_CHANGED)) {
                result._pk = d.getNewPK();
            }
            if (0 != (changed & TIME0_CHANGED)) {
                result._time0 = d.getNewTime0();
            }
            if (0 != (changed & TIME1_CHANGED)) {
                result._time1 = d.getNewTime1();
            }
            if (0 != (changed & TIME2_CHANGED)) {
                result._time2 = d.getNewTime2();
            }
            if (0 != (changed & SYMBOL_CHANGED)) {
                result._symbol = d.getNewSymbol();
            }
            if (0 != (changed & SERIES_NAME_CHANGED)) {
                result._seriesName = d.getNewSeriesName();
            }
            if (0 != (changed & RAW_DATA_CHANGED)) {
                result._rawData = d.getNewRawData();
            }
            if (0 != (changed & AGE_BRACKET_CHANGED)) {
                result._ageBracket = d.getNewAgeBracket();
            }
            if (0 != (changed & ALLOWED_VIEWING_NODES_CHANGED)) {
                result._allowedViewingNodes = d.getNewAllowedViewingNodes();
            }
            // The bits are recorded only after the copy, so the mask applied to the next, earlier
            // delta excludes them.
            result._changed |= changed;
        }
        return result;
    }

    public void readExternal(ObjectInput in)
        throws ClassNotFoundException, IOException
    {
        // Any cached hash is cleared, because every field below may be replaced.
        _hash = 0;
        // Reads must follow exactly the order and encodings of writeExternal. The mask decides
        // which values follow.
        _changed = IOUtil.readPackedLong(in);
        if (0 != (_changed & PK_CHANGED)) {
            _pk = (TimeSeriesPK)IOUtil.readObject(in);
        }
        if (0 != (_changed & TIME0_CHANGED)) {
            _time0 = IOUtil.readPackedLong(in);
        }
        if (0 != (_changed & TIME1_CHANGED)) {
            _time1 = IOUtil.readPackedLong(in);
        }
        if (0 != (_changed & TIME2_CHANGED)) {
            _time2 = IOUtil.readPackedLong(in);
        }
        if (0 != (_changed & SYMBOL_CHANGED)) {
            _symbol = (String)IOUtil.readObject(in);
        }
        if (0 != (_changed & SERIES_NAME_CHANGED)) {
            _seriesName = (String)IOUtil.readObject(in);
        }
        if (0 != (_changed & RAW_DATA_CHANGED)) {
            _rawData = (String)IOUtil.readObject(in);
        }
        if (0 != (_changed & AGE_BRACKET_CHANGED)) {
            _ageBracket = IOUtil.readPackedLong(in);
        }
        if (0 != (_changed & ALLOWED_VIEWING_NODES_CHANGED)) {
            _allowedViewingNodes = (NodePKSet)IOUtil.readObject(in);
        }
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The mask goes first as a packed long, then only the flagged values in bit order. A
        // reader relies on the mask to know which values follow.
        IOUtil.writePackedLong(out, _changed);
        if (0 != (_changed & PK_CHANGED)) {
            IOUtil.writeObject(out, _pk);
        }
        if (0 != (_changed & TIME0_CHANGED)) {
            IOUtil.writePackedLong(out, _time0);
        }
        if (0 != (_changed & TIME1_CHANGED)) {
            IOUtil.writePackedLong(out, _time1);
        }
        if (0 != (_changed & TIME2_CHANGED)) {
            IOUtil.writePackedLong(out, _time2);
        }
        if (0 != (_changed & SYMBOL_CHANGED)) {
            IOUtil.writeObject(out, _symbol);
        }
        if (0 != (_changed & SERIES_NAME_CHANGED)) {
            IOUtil.writeObject(out, _seriesName);
        }
        if (0 != (_changed & RAW_DATA_CHANGED)) {
            IOUtil.writeObject(out, _rawData);
        }
        if (0 != (_changed & AGE_BRACKET_CHANGED)) {
            IOUtil.writePackedLong(out, _ageBracket);
        }
        if (0 != (_changed & ALLOWED_VIEWING_NODES_CHANGED)) {
            IOUtil.writeObject(out, _allowedViewingNodes);
        }
    }

    /**
     * Reusable packer for TimeSeriesDelta instances.
     */
    public static final P PACKER = new P();

    public Packer getPacker()
    {
        return PACKER;
    }

    /**
     * P holds no state, so the single PACKER instance serves all callers. It delegates to the
     * static methods, so the null and version handling live in one place.
     */
    public static class P
        extends AbstractPacker
    {
        @Override
        public Object readPacked(PackedDataSource src)
            throws java.io.IOException, ClassNotFoundException
        {
            return _readPackedImpl(src);
        }

        @Override
        public void writePacked(PackedDataSink dst, Object obj)
            throws java.io.IOException
        {
            _writePackedImpl(dst, (TimeSeriesDelta)obj);
        }
    }

    static TimeSeriesDelta _readPackedImpl(PackedDataSource src)
        throws java.io.IOException, ClassNotFoundException
    {
        // The null marker is checked before the version, and nothing more is read after it.
        int version = src.readInt();
        if (version == 1000037207) {
            return null;
        }

        // Any other leading int is rejected rather than read as a delta.
        if (version != PACKED_FORM_VERSION) {
            throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + version);
        }

        TimeSeriesDelta obj = new TimeSeriesDelta();
        // The packed form uses a fixed 8-byte mask and fixed 8-byte longs, unlike the packed longs
        // of writeExternal, so the two formats are not interchangeable.
        long changed = src.readLong();
        obj._changed = changed;

        if (0 != (changed & PK_CHANGED)) {
            obj._pk = (TimeSeriesPK)TimeSeriesPK.PACKER.readPacked(src);
        }
        if (0 != (changed & TIME0_CHANGED)) {
            obj._time0 = src.readLong();
        }
        if (0 != (changed & TIME1_CHANGED)) {
            obj._time1 = src.readLong();
        }
        if (0 != (changed & TIME2_CHANGED)) {
            obj._time2 = src.readLong();
        }
        if (0 != (changed & SYMBOL_CHANGED)) {
            obj._symbol = (String)StringPacker.INSTANCE.readPacked(src);
        }
        if (0 != (changed & SERIES_NAME_CHANGED)) {
            obj._seriesName = (String)StringPacker.INSTANCE.readPacked(src);
        }
        if (0 != (changed & RAW_DATA_CHANGED)) {
            obj._rawData = (String)StringPacker.INSTANCE.readPacked(src);
        }
        if (0 != (changed & AGE_BRACKET_CHANGED)) {
            obj._ageBracket = src.readLong();
        }
        if (0 != (changed & ALLOWED_VIEWING_NODES_CHANGED)) {
            obj._allowedViewingNodes = (NodePKSet)NodePKSet.PACKER.readPacked(src);
        }

        return obj;
    }

    static void _writePackedImpl(PackedDataSink dst, TimeSeriesDelta obj)
        throws java.io.IOException
    {
        if (null == obj) {
            // write a null object indicator
            dst.writeInt(1000037207);
            return;
        }

        // write version
        dst.writeInt(PACKED_FORM_VERSION);

        // The order of fields here must match _readPackedImpl exactly.
        long changed = obj._changed;
        dst.writeLong(changed);

        if (0 != (changed & PK_CHANGED)) {
            TimeSeriesPK.PACKER.writePacked(dst, obj._pk);
        }
        if (0 != (changed & TIME0_CHANGED)) {
            dst.writeLong(obj._time0);
        }
        if (0 != (changed & TIME1_CHANGED)) {
            dst.writeLong(obj._time1);
        }
        if (0 != (changed & TIME2_CHANGED)) {
            dst.writeLong(obj._time2);
        }
        if (0 != (changed & SYMBOL_CHANGED)) {
            StringPacker.INSTANCE.writePacked(dst, obj._symbol);
        }
        if (0 != (changed & SERIES_NAME_CHANGED)) {
            StringPacker.INSTANCE.writePacked(dst, obj._seriesName);
        }
        if (0 != (changed & RAW_DATA_CHANGED)) {
            StringPacker.INSTANCE.writePacked(dst, obj._rawData);
        }
        if (0 != (changed & AGE_BRACKET_CHANGED)) {
            dst.writeLong(obj._ageBracket);
        }
        if (0 != (changed & ALLOWED_VIEWING_NODES_CHANGED)) {
            NodePKSet.PACKER.writePacked(dst, obj._allowedViewingNodes);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof TimeSeriesDelta)) {
            return false;
        }

        TimeSeriesDelta that = (TimeSeriesDelta) other;
        // Different change masks mean unequal deltas, even where shared properties hold the same
        // values. Matching masks also ensure that none of the getNew calls below can throw.
        if (this.getChanged() != that.getChanged()) {
            return false;
        }

        TimeSeriesPK lhsPK;
        TimeSeriesPK rhsPK;
        String lhsSymbol;
        String rhsSymbol;
        String lhsSeriesName;
        String rhsSeriesName;
        String lhsRawData;
        String rhsRawData;
        NodePKSet lhsAllowedViewingNodes;
        NodePKSet rhsAllowedViewingNodes;
        // Only flagged properties are compared. Reference values match when they are the same
        // object, both null, or equal. Fields whose bit is clear are ignored.
        return !
            (    (   0 != (_changed & PK_CHANGED) &&
                        (   (lhsPK = this.getNewPK()) !=
                            (rhsPK = that.getNewPK()) &&
                            (lhsPK == null ||
                             rhsPK == null ||
                             !lhsPK.equals(rhsPK))))
                ||  (0 != (_changed & TIME0_CHANGED) &&
                        this.getNewTime0() !=
                        that.getNewTime0())
                ||  (0 != (_changed & TIME1_CHANGED) &&
                        this.getNewTime1() !=
                        that.getNewTime1())
                ||  (0 != (_changed & TIME2_CHANGED) &&
                        this.getNewTime2() !=
                        that.getNewTime2())
                ||  (   0 != (_changed & SYMBOL_CHANGED) &&
                        (   (lhsSymbol = this.getNewSymbol()) !=
                            (rhsSymbol = that.getNewSymbol()) &&
                            (lhsSymbol == null ||
                             rhsSymbol == null ||
                             !lhsSymbol.equals(rhsSymbol))))
                ||  (   0 != (_changed & SERIES_NAME_CHANGED) &&
                        (   (lhsSeriesName = this.getNewSeriesName()) !=
                            (rhsSeriesName = that.getNewSeriesName()) &&
                            (lhsSeriesName == null ||
                             rhsSeriesName == null ||
                             !lhsSeriesName.equals(rhsSeriesName))))
                ||  (   0 != (_changed & RAW_DATA_CHANGED) &&
                        (   (lhsRawData = this.getNewRawData()) !=
                            (rhsRawData = that.getNewRawData()) &&
                            (lhsRawData == null ||
                             rhsRawData == null ||
                             !lhsRawData.equals(rhsRawData))))
                ||  (0 != (_changed & AGE_BRACKET_CHANGED) &&
                        this.getNewAgeBracket() !=
                        that.getNewAgeBracket())
                ||  (   0 != (_changed & ALLOWED_VIEWING_NODES_CHANGED) &&
                        (   (lhsAllowedViewingNodes = this.getNewAllowedViewingNodes()) !=
                            (rhsAllowedViewingNodes = that.getNewAllowedViewingNodes()) &&
                            (lhsAllowedViewingNodes == null ||
                             rhsAllowedViewingNodes == null ||
                             !lhsAllowedViewingNodes.equals(rhsAllowedViewingNodes))))
            );
    }

    @Override
    public int hashCode()
    {
        // The cache is valid only while no field changes after the first call. readExternal clears
        // it, and the withSet methods change a fresh copy before it can have been hashed.
        if (0 == _hash) {
            // The seed folds the 64-bit change mask into an int: the low word XOR (the high word
            // times 29), because * binds tighter than ^. For an empty delta such as NO_CHANGE the
            // seed is 0.
            int h = (int)_changed ^
                    (int)(_changed >>> 32) * 29;
            // each step multiplies in 64 bits and folds the high word back in
            if ((_changed & PK_CHANGED) != 0) {
                // Each changed property multiplies the running hash by 137 in 64 bits, XORs the
                // high word of that product back into the low word, and then XORs in the
                // property's own hash. The order of properties therefore affects the result. For
                // example, _changed = TIME0_CHANGED (2) with time0 = 0 gives a seed of 2, then m =
                // 274, so h = 274.
                long m = h * 137L;
                TimeSeriesPK v;
                // A null reference value hashes as 0, but a changed-to-null property still alters
                // the hash through the 137 step.
                h = (int)m ^ (int)(m >>> 32) ^ ((v = getNewPK()) == null ? 0 : v.hashCode());
            }
            if ((_changed & TIME0_CHANGED) != 0) {
                long m = h * 137L;
                long v;
                // A long value is folded the same way as Long.hashCode: low word XOR high word.
                h = (int)m ^ (int)(m >>> 32) ^ (int)((v = getNewTime0()) ^ (v >>> 32));
            }
            if ((_changed & TIME1_CHANGED) != 0) {
                long m = h * 137L;
                long v;
                h = (int)m ^ (int)(m >>> 32) ^ (int)((v = getNewTime1()) ^ (v >>> 32));
            }
            if ((_changed & TIME2_CHANGED) != 0) {
                long m = h * 137L;
                long v;
                h = (int)m ^ (int)(m >>> 32) ^ (int)((v = getNewTime2()) ^ (v >>> 32));
            }
            if ((_changed & SYMBOL_CHANGED) != 0) {
                long m = h * 137L;
                String v;
                h = (int)m ^ (int)(m >>> 32) ^ ((v = getNewSymbol()) == null ? 0 : v.hashCode());
            }
            if ((_changed & SERIES_NAME_CHANGED) != 0) {
                long m = h * 137L;
                String v;
                h = (int)m ^ (int)(m >>> 32) ^ ((v = getNewSeriesName()) == null ? 0 : v.hashCode());
            }
            if ((_changed & RAW_DATA_CHANGED) != 0) {
                long m = h * 137L;
                String v;
                h = (int)m ^ (int)(m >>> 32) ^ ((v = getNewRawData()) == null ? 0 : v.hashCode());
            }
            if ((_changed & AGE_BRACKET_CHANGED) != 0) {
                long m = h * 137L;
                long v;
                h = (int)m ^ (int)(m >>> 32) ^ (int)((v = getNewAgeBracket()) ^ (v >>> 32));
            }
            if ((_changed & ALLOWED_VIEWING_NODES_CHANGED) != 0) {
                long m = h * 137L;
                NodePKSet v;
                h = (int)m ^ (int)(m >>> 32) ^ ((v = getNewAllowedViewingNodes()) == null ? 0 : v.hashCode());
            }
            // Zero is reserved to mean "not computed", so a zero result is stored as 222. An empty
            // delta, whose hash stays 0 throughout, always hashes to 222.
            _hash = (h == 0 ? 222 : h);
        }
        return _hash;
    }

    @Override
    public String toString()
    {
        return XMLUtil.getXMLFragment(this);
    }

    public String defaultElementName()
    {
        return null;
    }

    /**
     * Only flagged properties become child elements, under the same names decodeFromElement looks
     * for, so the change set survives a round trip through XML.
     */
    public void encodeToElement(DOMEncoder encoder, Element element)
    {
        if (0 != (_changed & PK_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "PK", _pk));
        }
        if (0 != (_changed & TIME0_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "time0", _time0));
        }
        if (0 != (_changed & TIME1_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "time1", _time1));
        }
        if (0 != (_changed & TIME2_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "time2", _time2));
        }
        if (0 != (_changed & SYMBOL_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "symbol", _symbol));
        }
        if (0 != (_changed & SERIES_NAME_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "seriesName", _seriesName));
        }
        if (0 != (_changed & RAW_DATA_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "rawData", _rawData));
        }
        if (0 != (_changed & AGE_BRACKET_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "ageBracket", _ageBracket));
        }
        if (0 != (_changed & ALLOWED_VIEWING_NODES_CHANGED)) {
            element.appendChild(encoder.encodeBeanProperty(TimeSeries.class, "allowedViewingNodes", _allowedViewingNodes));
        }
    }

    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList children)
    {
        TimeSeriesDelta object = new TimeSeriesDelta();
        // peek only tests for presence, and remove takes the child out of the list as it is
        // decoded. A missing child leaves the bit clear.
        if (null != children.peek("PK")) {
            object._pk = (TimeSeriesPK)decoder.decode(children.remove("PK"), TimeSeriesPK.class);
            object._changed |= PK_CHANGED;
        }
        if (null != children.peek("time0")) {
            // The decoded boxed Long is unboxed into the primitive field.
            object._time0 = (Long)decoder.decode(children.remove("time0"), long.class);
            object._changed |= TIME0_CHANGED;
        }
        if (null != children.peek("time1")) {
            object._time1 = (Long)decoder.decode(children.remove("time1"), long.class);
            object._changed |= TIME1_CHANGED;
        }
        if (null != children.peek("time2")) {
            object._time2 = (Long)decoder.decode(children.remove("time2"), long.class);
            object._changed |= TIME2_CHANGED;
        }
        if (null != children.peek("symbol")) {
            object._symbol = (String)decoder.decode(children.remove("symbol"), String.class);
            object._changed |= SYMBOL_CHANGED;
        }
        if (null != children.peek("seriesName")) {
            object._seriesName = (String)decoder.decode(children.remove("seriesName"), String.class);
            object._changed |= SERIES_NAME_CHANGED;
        }
        if (null != children.peek("rawData")) {
            object._rawData = (String)decoder.decode(children.remove("rawData"), String.class);
            object._changed |= RAW_DATA_CHANGED;
        }
        if (null != children.peek("ageBracket")) {
            object._ageBracket = (Long)decoder.decode(children.remove("ageBracket"), long.class);
            object._changed |= AGE_BRACKET_CHANGED;
        }
        if (null != children.peek("allowedViewingNodes")) {
            object._allowedViewingNodes = (NodePKSet)decoder.decode(children.remove("allowedViewingNodes"), NodePKSet.class);
            object._changed |= ALLOWED_VIEWING_NODES_CHANGED;
        }
        return object;
    }
}
