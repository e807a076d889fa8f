package com.tallero.ccypair;

import com.tallero.room.RoomPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Currency;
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
 * Immutable delta for CurrencyPair
 */
@SuppressWarnings({"Convert2Diamond"})
public class CurrencyPairDelta
implements BusinessObjectDelta, Externalizable, Packable, 
        DOMCustomRecreatable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(CurrencyPairDelta.class);
    /**
     * Packed representation version number
     */
    static final int PACKED_FORM_VERSION = 1412410891;

    //----- Constants

    /**
     * Instance with no state changes
     */
    public static final CurrencyPairDelta NO_CHANGE = new CurrencyPairDelta();

    /**
     * Bit flag indicating that PK has changed
     */
    public static final long PK_CHANGED = 0x00000001L;
    /**
     * Bit flag indicating that baseCurrency has changed
     */
    public static final long BASE_CURRENCY_CHANGED = 0x00000002L;
    /**
     * Bit flag indicating that counterCurrency has changed
     */
    public static final long COUNTER_CURRENCY_CHANGED = 0x00000004L;
    /**
     * Bit flag indicating that daysToSpot has changed
     */
    public static final long DAYS_TO_SPOT_CHANGED = 0x00000008L;
    /**
     * Bit flag indicating that spotDisplayPrecision has changed
     */
    public static final long SPOT_DISPLAY_PRECISION_CHANGED = 0x00000010L;
    /**
     * Bit flag indicating that onePip has changed
     */
    public static final long ONE_PIP_CHANGED = 0x00000020L;
    /**
     * Bit flag indicating that forwardPointScaling has changed
     */
    public static final long FORWARD_POINT_SCALING_CHANGED = 0x00000040L;
    /**
     * Bit flag indicating that invertedDisplayPrecision has changed
     */
    public static final long INVERTED_DISPLAY_PRECISION_CHANGED = 0x00000080L;
    /**
     * Bit flag indicating that roomByName has changed
     */
    public static final long ROOM_BY_NAME_CHANGED = 0x00000100L;
    /**
     * Bit flag indicating that valuationPrice has changed
     */
    public static final long VALUATION_PRICE_CHANGED = 0x00000200L;
    /**
     * Bit flag indicating that softLimitRatio has changed
     */
    public static final long SOFT_LIMIT_RATIO_CHANGED = 0x00000400L;
    /**
     * Bit flag indicating that offMarketWarningPips has changed
     */
    public static final long OFF_MARKET_WARNING_PIPS_CHANGED = 0x00000800L;
    /**
     * Bit flag indicating that viewerData has changed
     */
    public static final long VIEWER_DATA_CHANGED = 0x00001000L;
    /**
     * Bit flag indicating that superProperties has changed
     */
    public static final long SUPER_PROPERTIES_CHANGED = 0x00002000L;
    /**
     * Bit flag indicating that businessProperties has changed
     */
    public static final long BUSINESS_PROPERTIES_CHANGED = 0x00004000L;
    /**
     * Constant bit flags
     */
    public static final long CONST_PROPERTIES = 0x00000007L;
    /**
     * Persistent properties bit flags
     */
    public static final long PERSISTENT_PROPERTIES = 0x00006effL;
    /**
     * All properties bit flags
     */
    public static final long ALL_PROPERTIES = 0x00007fffL;

    //----- Members

    private transient int _hash;
    // This is the bit mask of changed properties, one bit per *_CHANGED flag. A field below is
    // meaningful only while its bit is set. Readers such as the getters, equals, hashCode and the
    // serializers all check the bit first, so a field whose bit is clear may hold anything.
    // CONST_PROPERTIES (0x7) covers PK, baseCurrency and counterCurrency. PERSISTENT_PROPERTIES
    // (0x6eff) is ALL_PROPERTIES minus roomByName (0x100) and viewerData (0x1000).
    long _changed;
    private CurrencyPairPK _pk;
    private Currency _baseCurrency;
    private Currency _counterCurrency;
    private int _daysToSpot;
    private int _spotDisplayPrecision;
    private DecimalValue _onePip;
    private int _forwardPointScaling;
    private int _invertedDisplayPrecision;
    private ImmutableHashMap<String,RoomPKSet> _roomByName;
    private DecimalValue _valuationPrice;
    private DecimalValue _softLimitRatio;
    private int _offMarketWarningPips;
    private ViewerData _viewerData;
    private ImmutableProperties _superProperties;
    private ImmutableProperties _businessProperties;

    //----- Constructors

    /**
     * Default constructor
     */
    public CurrencyPairDelta()
    {
    }

    /**
     * Create delta value for {@link ALL_PROPERTIES}.
     *
     * @param oldBO old {@link CurrencyPair}
     * @param newBO new {@link CurrencyPair}
     */
    public CurrencyPairDelta(CurrencyPair oldBO, CurrencyPair newBO)
    {
        // ALL_PROPERTIES covers all fifteen flags (0x7fff), so every property is compared.
        this( oldBO, newBO, ALL_PROPERTIES );
    }

    /**
     * Create delta value.  If <code>oldBO</code> is <code>null</code> then the
     * object is considered to be take place of inserting in place of a non-
     * existant object.
     *
     * @param oldBO old {@link CurrencyPair}
     * @param newBO new {@link CurrencyPair}
     * @param properties properties to include in this delta,
     * the bit flags for which are in {@link ALL_PROPERTIES}.
     */
    public CurrencyPairDelta(CurrencyPair oldBO, CurrencyPair newBO, long properties)
    {
        // Handing in the same non-null instance twice yields an empty delta without calling any
        // getter. Two nulls fall through, and newBO must not be null whenever properties selects
        // any bit.
        if( oldBO == newBO && newBO != null )
            return;

        // These locals are assigned inside the condition below, and only when oldBO is non-null.
        CurrencyPairPK oldBOPK;
        CurrencyPairPK newBOPK;
        if( (properties & PK_CHANGED) != 0 ) {
            // && binds tighter than ||, so with oldBO null the property is always recorded as
            // changed (an insert), and oldBO's getter is never called. Otherwise equal references,
            // including both null, count as unchanged, and only then is a null-safe equals tried.
            if( oldBO == null ||
                    (oldBOPK = oldBO.getPK()) != (newBOPK = newBO.getPK()) &&
                    (oldBOPK == null || newBOPK == null || !oldBOPK.equals(newBOPK)) ) {
                _changed |= PK_CHANGED;
                _pk = newBO.getPK();
            }
        }
        Currency oldBOBaseCurrency;
        Currency newBOBaseCurrency;
        if( (properties & BASE_CURRENCY_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOBaseCurrency = oldBO.getBaseCurrency()) != (newBOBaseCurrency = newBO.getBaseCurrency()) &&
                    (oldBOBaseCurrency == null || newBOBaseCurrency == null || !oldBOBaseCurrency.equals(newBOBaseCurrency)) ) {
                _changed |= BASE_CURRENCY_CHANGED;
                _baseCurrency = newBO.getBaseCurrency();
            }
        }
        Currency oldBOCounterCurrency;
        Currency newBOCounterCurrency;
        if( (properties & COUNTER_CURRENCY_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOCounterCurrency = oldBO.getCounterCurrency()) != (newBOCounterCurrency = newBO.getCounterCurrency()) &&
                    (oldBOCounterCurrency == null || newBOCounterCurrency == null || !oldBOCounterCurrency.equals(newBOCounterCurrency)) ) {
                _changed |= COUNTER_CURRENCY_CHANGED;
                _counterCurrency = newBO.getCounterCurrency();
            }
        }
        // Int properties are compared by value; with oldBO null they are recorded as changed even
        // when the new value is 0.
        if( (properties & DAYS_TO_SPOT_CHANGED) != 0 ) {
            if( oldBO == null ||
                    oldBO.getDaysToSpot() != newBO.getDaysToSpot() ) {
                _changed |= DAYS_TO_SPOT_CHANGED;
                _daysToSpot = newBO.getDaysToSpot();
            }
        }
        if( (properties & SPOT_DISPLAY_PRECISION_CHANGED) != 0 ) {
            if( oldBO == null ||
                    oldBO.getSpotDisplayPrecision() != newBO.getSpotDisplayPrecision() ) {
                _changed |= SPOT_DISPLAY_PRECISION_CHANGED;
                _spotDisplayPrecision = newBO.getSpotDisplayPrecision();
            }
        }
        DecimalValue oldBOOnePip;
        DecimalValue newBOOnePip;
        if( (properties & ONE_PIP_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOOnePip = oldBO.getOnePip()) != (newBOOnePip = newBO.getOnePip()) &&
                    (oldBOOnePip == null || newBOOnePip == null || !oldBOOnePip.equals(newBOOnePip)) ) {
                _changed |= ONE_PIP_CHANGED;
                _onePip = newBO.getOnePip();
            }
        }
        if( (properties & FORWARD_POINT_SCALING_CHANGED) != 0 ) {
            if( oldBO == null ||
                    oldBO.getForwardPointScaling() != newBO.getForwardPointScaling() ) {
                _changed |= FORWARD_POINT_SCALING_CHANGED;
                _forwardPointScaling = newBO.getForwardPointScaling();
            }
        }
        if( (properties & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 ) {
            if( oldBO == null ||
                    oldBO.getInvertedDisplayPrecision() != newBO.getInvertedDisplayPrecision() ) {
                _changed |= INVERTED_DISPLAY_PRECISION_CHANGED;
                _invertedDisplayPrecision = newBO.getInvertedDisplayPrecision();
            }
        }
        ImmutableHashMap oldBORoomByName;
        ImmutableHashMap newBORoomByName;
        if( (properties & ROOM_BY_NAME_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBORoomByName = oldBO.getRoomByName()) != (newBORoomByName = newBO.getRoomByName()) &&
                    (oldBORoomByName == null || newBORoomByName == null || !oldBORoomByName.equals(newBORoomByName)) ) {
                _changed |= ROOM_BY_NAME_CHANGED;
                _roomByName = newBO.getRoomByName();
            }
        }
        DecimalValue oldBOValuationPrice;
        DecimalValue newBOValuationPrice;
        if( (properties & VALUATION_PRICE_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOValuationPrice = oldBO.getValuationPrice()) != (newBOValuationPrice = newBO.getValuationPrice()) &&
                    (oldBOValuationPrice == null || newBOValuationPrice == null || !oldBOValuationPrice.equals(newBOValuationPrice)) ) {
                _changed |= VALUATION_PRICE_CHANGED;
                _valuationPrice = newBO.getValuationPrice();
            }
        }
        DecimalValue oldBOSoftLimitRatio;
        DecimalValue newBOSoftLimitRatio;
        if( (properties & SOFT_LIMIT_RATIO_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOSoftLimitRatio = oldBO.getSoftLimitRatio()) != (newBOSoftLimitRatio = newBO.getSoftLimitRatio()) &&
                    (oldBOSoftLimitRatio == null || newBOSoftLimitRatio == null || !oldBOSoftLimitRatio.equals(newBOSoftLimitRatio)) ) {
                _changed |= SOFT_LIMIT_RATIO_CHANGED;
                _softLimitRatio = newBO.getSoftLimitRatio();
            }
        }
        if( (properties & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 ) {
            if( oldBO == null ||
                    oldBO.getOffMarketWarningPips() != newBO.getOffMarketWarningPips() ) {
                _changed |= OFF_MARKET_WARNING_PIPS_CHANGED;
                _offMarketWarningPips = newBO.getOffMarketWarningPips();
            }
        }
        ViewerData oldBOViewerData;
        ViewerData newBOViewerData;
        if( (properties & VIEWER_DATA_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOViewerData = oldBO.getViewerData()) != (newBOViewerData = newBO.getViewerData()) &&
                    (oldBOViewerData == null || newBOViewerData == null || !oldBOViewerData.equals(newBOViewerData)) ) {
                _changed |= VIEWER_DATA_CHANGED;
                _viewerData = newBO.getViewerData();
            }
        }
        ImmutableProperties oldBOSuperProperties;
        ImmutableProperties newBOSuperProperties;
        if( (properties & SUPER_PROPERTIES_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOSuperProperties = oldBO.getSuperProperties()) != (newBOSuperProperties = newBO.getSuperProperties()) &&
                    (oldBOSuperProperties == null || newBOSuperProperties == null || !oldBOSuperProperties.equals(newBOSuperProperties)) ) {
                _changed |= SUPER_PROPERTIES_CHANGED;
                _superProperties = newBO.getSuperProperties();
            }
        }
        ImmutableProperties oldBOBusinessProperties;
        ImmutableProperties newBOBusinessProperties;
        if( (properties & BUSINESS_PROPERTIES_CHANGED) != 0 ) {
            if( oldBO == null ||
                    (oldBOBusinessProperties = oldBO.getBusinessProperties()) != (newBOBusinessProperties = newBO.getBusinessProperties()) &&
                    (oldBOBusinessProperties == null || newBOBusinessProperties == null || !oldBOBusinessProperties.equals(newBOBusinessProperties)) ) {
                _changed |= BUSINESS_PROPERTIES_CHANGED;
                _businessProperties = newBO.getBusinessProperties();
            }
        }
    }

    //----- API

    /**
     * Return <code>true</code> if this delta is empty and if applied to
     * a {@link BusinessObject} would not result in any changed properties.
     *
     * @return <code>true</code> if this delta is empty
     */
    @Override
    public boolean isEmpty()
    {
        // Any set bit makes the delta non-empty, including bits outside ALL_PROPERTIES that were
        // read from a stream.
        return _changed==0;
    }

    /**
     * Return set of change flags for {@link CurrencyPair}.
     *
     * @return set of change flags which are defined for this class
     */
    @Override
    public long getChanged()
    {
        // This is the raw mask; test it against the *_CHANGED constants.
        return _changed;
    }

    //----- Property PK

    /**
     * Return <code>true</code> if property <code>PK</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>PK</code> is
     * changed by this delta
     */
    public boolean isPKChanged()
    {
        return (_changed&PK_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>PK</code> which
     * must be available
     *
     * @return new value for property <code>PK</code>
     */
    public CurrencyPairPK getNewPK()
    {
        // This throws IllegalStateException when PK is not flagged. A flagged PK may still be
        // null, meaning the delta sets it to null.
        if( (_changed&PK_CHANGED)==0 )
            throw new IllegalStateException("no new PK value available");
        return _pk;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>PK</code>.
     *
     * @param newValue new value for property <code>PK</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>PK</code>
     */
    public CurrencyPairDelta withSetPK(CurrencyPairPK newValue )
    {
        long changed = PK_CHANGED;
        // -2L is ~PK_CHANGED, so OR-ing it into PK_CHANGED sets every bit and gives -1L.
        // cloneSubset(-1L) therefore keeps every change already in this delta, and the next lines
        // add or overwrite PK on the copy only, leaving this delta as it was. For a delta holding
        // daysToSpot and onePip (0x28), the copy ends with 0x29.
        changed |= -2L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        // The flag is set even when newValue equals what a CurrencyPair already holds; no
        // comparison is made here, unlike the two-object constructor.
        r._changed |= PK_CHANGED;
        r._pk = newValue;
        return r;
    }

    //----- Property BaseCurrency

    /**
     * Return <code>true</code> if property <code>BaseCurrency</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>BaseCurrency</code> is
     * changed by this delta
     */
    public boolean isBaseCurrencyChanged()
    {
        return (_changed&BASE_CURRENCY_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>BaseCurrency</code> which
     * must be available
     *
     * @return new value for property <code>BaseCurrency</code>
     */
    public Currency getNewBaseCurrency()
    {
        if( (_changed&BASE_CURRENCY_CHANGED)==0 )
            throw new IllegalStateException("no new baseCurrency value available");
        return _baseCurrency;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>BaseCurrency</code>.
     *
     * @param newValue new value for property <code>BaseCurrency</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>BaseCurrency</code>
     */
    public CurrencyPairDelta withSetBaseCurrency(Currency newValue )
    {
        long changed = BASE_CURRENCY_CHANGED;
        // -3L is ~BASE_CURRENCY_CHANGED, so the mask becomes -1L and the copy keeps every existing
        // change before baseCurrency is set on it.
        changed |= -3L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= BASE_CURRENCY_CHANGED;
        r._baseCurrency = newValue;
        return r;
    }

    //----- Property CounterCurrency

    /**
     * Return <code>true</code> if property <code>CounterCurrency</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>CounterCurrency</code> is
     * changed by this delta
     */
    public boolean isCounterCurrencyChanged()
    {
        return (_changed&COUNTER_CURRENCY_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>CounterCurrency</code> which
     * must be available
     *
     * @return new value for property <code>CounterCurrency</code>
     */
    public Currency getNewCounterCurrency()
    {
        if( (_changed&COUNTER_CURRENCY_CHANGED)==0 )
            throw new IllegalStateException("no new counterCurrency value available");
        return _counterCurrency;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>CounterCurrency</code>.
     *
     * @param newValue new value for property <code>CounterCurrency</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>CounterCurrency</code>
     */
    public CurrencyPairDelta withSetCounterCurrency(Currency newValue )
    {
        long changed = COUNTER_CURRENCY_CHANGED;
        // -5L is ~COUNTER_CURRENCY_CHANGED (~0x4). Combined, the mask is -1L, so no existing
        // change is dropped from the copy.
        changed |= -5L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= COUNTER_CURRENCY_CHANGED;
        r._counterCurrency = newValue;
        return r;
    }

    //----- Property DaysToSpot

    /**
     * Return <code>true</code> if property <code>DaysToSpot</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>DaysToSpot</code> is
     * changed by this delta
     */
    public boolean isDaysToSpotChanged()
    {
        return (_changed&DAYS_TO_SPOT_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>DaysToSpot</code> which
     * must be available
     *
     * @return new value for property <code>DaysToSpot</code>
     */
    public int getNewDaysToSpot()
    {
        if( (_changed&DAYS_TO_SPOT_CHANGED)==0 )
            throw new IllegalStateException("no new daysToSpot value available");
        return _daysToSpot;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>DaysToSpot</code>.
     *
     * @param newValue new value for property <code>DaysToSpot</code>
     * @return delta with new value for property <code>DaysToSpot</code>
     */
    public CurrencyPairDelta withSetDaysToSpot(int newValue )
    {
        long changed = DAYS_TO_SPOT_CHANGED;
        // -9L is ~DAYS_TO_SPOT_CHANGED (~0x8). Together they give -1L, so the whole delta is
        // copied before daysToSpot is set.
        changed |= -9L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= DAYS_TO_SPOT_CHANGED;
        r._daysToSpot = newValue;
        return r;
    }

    //----- Property SpotDisplayPrecision

    /**
     * Return <code>true</code> if property <code>SpotDisplayPrecision</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>SpotDisplayPrecision</code> is
     * changed by this delta
     */
    public boolean isSpotDisplayPrecisionChanged()
    {
        return (_changed&SPOT_DISPLAY_PRECISION_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>SpotDisplayPrecision</code> which
     * must be available
     *
     * @return new value for property <code>SpotDisplayPrecision</code>
     */
    public int getNewSpotDisplayPrecision()
    {
        if( (_changed&SPOT_DISPLAY_PRECISION_CHANGED)==0 )
            throw new IllegalStateException("no new spotDisplayPrecision value available");
        return _spotDisplayPrecision;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>SpotDisplayPrecision</code>.
     *
     * @param newValue new value for property <code>SpotDisplayPrecision</code>
     * @return delta with new value for property <code>SpotDisplayPrecision</code>
     */
    public CurrencyPairDelta withSetSpotDisplayPrecision(int newValue )
    {
        long changed = SPOT_DISPLAY_PRECISION_CHANGED;
        // -17L is ~0x10, so with SPOT_DISPLAY_PRECISION_CHANGED every bit is set and the copy
        // keeps all current changes.
        changed |= -17L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= SPOT_DISPLAY_PRECISION_CHANGED;
        r._spotDisplayPrecision = newValue;
        return r;
    }

    //----- Property OnePip

    /**
     * Return <code>true</code> if property <code>OnePip</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>OnePip</code> is
     * changed by this delta
     */
    public boolean isOnePipChanged()
    {
        return (_changed&ONE_PIP_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>OnePip</code> which
     * must be available
     *
     * @return new value for property <code>OnePip</code>
     */
    public DecimalValue getNewOnePip()
    {
        if( (_changed&ONE_PIP_CHANGED)==0 )
            throw new IllegalStateException("no new onePip value available");
        return _onePip;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>OnePip</code>.
     *
     * @param newValue new value for property <code>OnePip</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>OnePip</code>
     */
    public CurrencyPairDelta withSetOnePip(DecimalValue newValue )
    {
        long changed = ONE_PIP_CHANGED;
        // -33L is ~0x20. Combined with ONE_PIP_CHANGED the mask is -1L, a full copy.
        changed |= -33L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= ONE_PIP_CHANGED;
        r._onePip = newValue;
        return r;
    }

    //----- Property ForwardPointScaling

    /**
     * Return <code>true</code> if property <code>ForwardPointScaling</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>ForwardPointScaling</code> is
     * changed by this delta
     */
    public boolean isForwardPointScalingChanged()
    {
        return (_changed&FORWARD_POINT_SCALING_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>ForwardPointScaling</code> which
     * must be available
     *
     * @return new value for property <code>ForwardPointScaling</code>
     */
    public int getNewForwardPointScaling()
    {
        if( (_changed&FORWARD_POINT_SCALING_CHANGED)==0 )
            throw new IllegalStateException("no new forwardPointScaling value available");
        return _forwardPointScaling;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>ForwardPointScaling</code>.
     *
     * @param newValue new value for property <code>ForwardPointScaling</code>
     * @return delta with new value for property <code>ForwardPointScaling</code>
     */
    public CurrencyPairDelta withSetForwardPointScaling(int newValue )
    {
        long changed = FORWARD_POINT_SCALING_CHANGED;
        // -65L is ~0x40. Combined with FORWARD_POINT_SCALING_CHANGED the mask is -1L, a full copy.
        changed |= -65L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= FORWARD_POINT_SCALING_CHANGED;
        r._forwardPointScaling = newValue;
        return r;
    }

    //----- Property InvertedDisplayPrecision

    /**
     * Return <code>true</code> if property <code>InvertedDisplayPrecision</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>InvertedDisplayPrecision</code> is
     * changed by this delta
     */
    public boolean isInvertedDisplayPrecisionChanged()
    {
        return (_changed&INVERTED_DISPLAY_PRECISION_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>InvertedDisplayPrecision</code> which
     * must be available
     *
     * @return new value for property <code>InvertedDisplayPrecision</code>
     */
    public int getNewInvertedDisplayPrecision()
    {
        if( (_changed&INVERTED_DISPLAY_PRECISION_CHANGED)==0 )
            throw new IllegalStateException("no new invertedDisplayPrecision value available");
        return _invertedDisplayPrecision;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>InvertedDisplayPrecision</code>.
     *
     * @param newValue new value for property <code>InvertedDisplayPrecision</code>
     * @return delta with new value for property <code>InvertedDisplayPrecision</code>
     */
    public CurrencyPairDelta withSetInvertedDisplayPrecision(int newValue )
    {
        long changed = INVERTED_DISPLAY_PRECISION_CHANGED;
        // -129L is ~0x80. Combined with INVERTED_DISPLAY_PRECISION_CHANGED the mask is -1L, a full
        // copy.
        changed |= -129L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= INVERTED_DISPLAY_PRECISION_CHANGED;
        r._invertedDisplayPrecision = newValue;
        return r;
    }

    //----- Property RoomByName

    /**
     * Return <code>true</code> if property <code>RoomByName</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>RoomByName</code> is
     * changed by this delta
     */
    public boolean isRoomByNameChanged()
    {
        return (_changed&ROOM_BY_NAME_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>RoomByName</code> which
     * must be available
     *
     * @return new value for property <code>RoomByName</code>
     */
    public ImmutableHashMap<String,RoomPKSet> getNewRoomByName()
    {
        if( (_changed&ROOM_BY_NAME_CHANGED)==0 )
            throw new IllegalStateException("no new roomByName value available");
        return _roomByName;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>RoomByName</code>.
     *
     * @param newValue new value for property <code>RoomByName</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>RoomByName</code>
     */
    public CurrencyPairDelta withSetRoomByName(ImmutableHashMap<String,RoomPKSet> newValue )
    {
        long changed = ROOM_BY_NAME_CHANGED;
        // -257L is ~0x100. Combined with ROOM_BY_NAME_CHANGED the mask is -1L, a full copy.
        changed |= -257L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= ROOM_BY_NAME_CHANGED;
        r._roomByName = newValue;
        return r;
    }

    //----- Property ValuationPrice

    /**
     * Return <code>true</code> if property <code>ValuationPrice</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>ValuationPrice</code> is
     * changed by this delta
     */
    public boolean isValuationPriceChanged()
    {
        return (_changed&VALUATION_PRICE_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>ValuationPrice</code> which
     * must be available
     *
     * @return new value for property <code>ValuationPrice</code>
     */
    public DecimalValue getNewValuationPrice()
    {
        if( (_changed&VALUATION_PRICE_CHANGED)==0 )
            throw new IllegalStateException("no new valuationPrice value available");
        return _valuationPrice;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>ValuationPrice</code>.
     *
     * @param newValue new value for property <code>ValuationPrice</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>ValuationPrice</code>
     */
    public CurrencyPairDelta withSetValuationPrice(DecimalValue newValue )
    {
        long changed = VALUATION_PRICE_CHANGED;
        // -513L is ~0x200. Combined with VALUATION_PRICE_CHANGED the mask is -1L, a full copy.
        changed |= -513L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= VALUATION_PRICE_CHANGED;
        r._valuationPrice = newValue;
        return r;
    }

    //----- Property SoftLimitRatio

    /**
     * Return <code>true</code> if property <code>SoftLimitRatio</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>SoftLimitRatio</code> is
     * changed by this delta
     */
    public boolean isSoftLimitRatioChanged()
    {
        return (_changed&SOFT_LIMIT_RATIO_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>SoftLimitRatio</code> which
     * must be available
     *
     * @return new value for property <code>SoftLimitRatio</code>
     */
    public DecimalValue getNewSoftLimitRatio()
    {
        if( (_changed&SOFT_LIMIT_RATIO_CHANGED)==0 )
            throw new IllegalStateException("no new softLimitRatio value available");
        return _softLimitRatio;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>SoftLimitRatio</code>.
     *
     * @param newValue new value for property <code>SoftLimitRatio</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>SoftLimitRatio</code>
     */
    public CurrencyPairDelta withSetSoftLimitRatio(DecimalValue newValue )
    {
        long changed = SOFT_LIMIT_RATIO_CHANGED;
        // -1025L is ~0x400. Combined with SOFT_LIMIT_RATIO_CHANGED the mask is -1L, a full copy.
        changed |= -1025L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= SOFT_LIMIT_RATIO_CHANGED;
        r._softLimitRatio = newValue;
        return r;
    }

    //----- Property OffMarketWarningPips

    /**
     * Return <code>true</code> if property <code>OffMarketWarningPips</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>OffMarketWarningPips</code> is
     * changed by this delta
     */
    public boolean isOffMarketWarningPipsChanged()
    {
        return (_changed&OFF_MARKET_WARNING_PIPS_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>OffMarketWarningPips</code> which
     * must be available
     *
     * @return new value for property <code>OffMarketWarningPips</code>
     */
    public int getNewOffMarketWarningPips()
    {
        if( (_changed&OFF_MARKET_WARNING_PIPS_CHANGED)==0 )
            throw new IllegalStateException("no new offMarketWarningPips value available");
        return _offMarketWarningPips;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>OffMarketWarningPips</code>.
     *
     * @param newValue new value for property <code>OffMarketWarningPips</code>
     * @return delta with new value for property <code>OffMarketWarningPips</code>
     */
    public CurrencyPairDelta withSetOffMarketWarningPips(int newValue )
    {
        long changed = OFF_MARKET_WARNING_PIPS_CHANGED;
        // -2049L is ~0x800. Combined with OFF_MARKET_WARNING_PIPS_CHANGED the mask is -1L, a full
        // copy.
        changed |= -2049L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= OFF_MARKET_WARNING_PIPS_CHANGED;
        r._offMarketWarningPips = newValue;
        return r;
    }

    //----- Property ViewerData

    /**
     * Return <code>true</code> if property <code>ViewerData</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>ViewerData</code> is
     * changed by this delta
     */
    public boolean isViewerDataChanged()
    {
        return (_changed&VIEWER_DATA_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>ViewerData</code> which
     * must be available
     *
     * @return new value for property <code>ViewerData</code>
     */
    public ViewerData getNewViewerData()
    {
        if( (_changed&VIEWER_DATA_CHANGED)==0 )
            throw new IllegalStateException("no new viewerData value available");
        return _viewerData;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>ViewerData</code>.
     *
     * @param newValue new value for property <code>ViewerData</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>ViewerData</code>
     */
    public CurrencyPairDelta withSetViewerData(ViewerData newValue )
    {
        long changed = VIEWER_DATA_CHANGED;
        // -4097L is ~0x1000. Combined with VIEWER_DATA_CHANGED the mask is -1L, a full copy.
        changed |= -4097L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= VIEWER_DATA_CHANGED;
        r._viewerData = newValue;
        return r;
    }

    //----- Property SuperProperties

    /**
     * Return <code>true</code> if property <code>SuperProperties</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>SuperProperties</code> is
     * changed by this delta
     */
    public boolean isSuperPropertiesChanged()
    {
        return (_changed&SUPER_PROPERTIES_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>SuperProperties</code> which
     * must be available
     *
     * @return new value for property <code>SuperProperties</code>
     */
    public ImmutableProperties getNewSuperProperties()
    {
        if( (_changed&SUPER_PROPERTIES_CHANGED)==0 )
            throw new IllegalStateException("no new superProperties value available");
        return _superProperties;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>SuperProperties</code>.
     *
     * @param newValue new value for property <code>SuperProperties</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>SuperProperties</code>
     */
    public CurrencyPairDelta withSetSuperProperties(ImmutableProperties newValue )
    {
        long changed = SUPER_PROPERTIES_CHANGED;
        // -8193L is ~0x2000. Combined with SUPER_PROPERTIES_CHANGED the mask is -1L, a full copy.
        changed |= -8193L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= SUPER_PROPERTIES_CHANGED;
        r._superProperties = newValue;
        return r;
    }

    //----- Property BusinessProperties

    /**
     * Return <code>true</code> if property <code>BusinessProperties</code> is
     * changed by this delta.
     *
     * @return <code>true</code> if <code>BusinessProperties</code> is
     * changed by this delta
     */
    public boolean isBusinessPropertiesChanged()
    {
        return (_changed&BUSINESS_PROPERTIES_CHANGED)!=0;
    }

    /**
     * Return new value for property <code>BusinessProperties</code> which
     * must be available
     *
     * @return new value for property <code>BusinessProperties</code>
     */
    public ImmutableProperties getNewBusinessProperties()
    {
        if( (_changed&BUSINESS_PROPERTIES_CHANGED)==0 )
            throw new IllegalStateException("no new businessProperties value available");
        return _businessProperties;
    }

    /**
     * Return a copy of this delta but updated to include a change to
     * to property <code>BusinessProperties</code>.
     *
     * @param newValue new value for property <code>BusinessProperties</code>,
     * may be <code>null</code>
     * @return delta with new value for property <code>BusinessProperties</code>
     */
    public CurrencyPairDelta withSetBusinessProperties(ImmutableProperties newValue )
    {
        long changed = BUSINESS_PROPERTIES_CHANGED;
        // -16385L is ~0x4000. Combined with BUSINESS_PROPERTIES_CHANGED the mask is -1L, a full
        // copy.
        changed |= -16385L;

        CurrencyPairDelta r = (CurrencyPairDelta)cloneSubset(changed);
        r._changed |= BUSINESS_PROPERTIES_CHANGED;
        r._businessProperties = newValue;
        return r;
    }

    /**
     * Join this delta value with <code>delta</code> and return the result.
     *
     * @param delta delta to join with, not <code>null</code>
     * @return joined delta.
     */
    @SuppressWarnings({"unchecked"})
    public BusinessObjectDelta join(BusinessObjectDelta delta)
    {
        // this comes first and delta second, so where both change the same property the value from
        // delta wins. Passing a delta of any other class fails the cast with ClassCastException.
        return join(new CurrencyPairDelta[] {this,(CurrencyPairDelta)delta});
    }

    /**
     * Apply this delta to the given {@link BusinessObject} instance.
     *
     * @param bo instance to apply delta to, not <code>null</code>
     */
    @SuppressWarnings({"ConstantIfStatement"})
    public void applyTo(BusinessObject bo)
    {
        // An empty delta returns before the interceptor is touched, so it sees no before/after
        // pair.
        if( _changed == 0 )
            return;
        //noinspection ConstantConditions
        if( true ) {
            // bo must be a CurrencyPair, or the cast throws before anything changes.
            CurrencyPair cbo = (CurrencyPair)bo;
            BusinessObject.Interceptor interceptor = cbo._getInterceptor();
            // The setters below run with no interceptor attached. The interceptor is told once
            // before and once after the whole batch, with the same ctx passed to both calls.
            cbo._setInterceptor( null );
            Object ctx;
            if( interceptor == null )
                ctx = null;
            else
                ctx = interceptor.businessObjectBeforeTransientChange(cbo);
            try {
                    // Setters are applied in bit order, PK first. Only flagged properties are
                    // touched, and a flagged null is set as null.
                    if( (_changed&PK_CHANGED) != 0 )
                        cbo.setPK( _pk );
                    if( (_changed&BASE_CURRENCY_CHANGED) != 0 )
                        cbo.setBaseCurrency( _baseCurrency );
                    if( (_changed&COUNTER_CURRENCY_CHANGED) != 0 )
                        cbo.setCounterCurrency( _counterCurrency );
                    if( (_changed&DAYS_TO_SPOT_CHANGED) != 0 )
                        cbo.setDaysToSpot( _daysToSpot );
                    if( (_changed&SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
                        cbo.setSpotDisplayPrecision( _spotDisplayPrecision );
                    if( (_changed&ONE_PIP_CHANGED) != 0 )
                        cbo.setOnePip( _onePip );
                    if( (_changed&FORWARD_POINT_SCALING_CHANGED) != 0 )
                        cbo.setForwardPointScaling( _forwardPointScaling );
                    if( (_changed&INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
                        cbo.setInvertedDisplayPrecision( _invertedDisplayPrecision );
                    if( (_changed&ROOM_BY_NAME_CHANGED) != 0 )
                        cbo.setRoomByName( _roomByName );
                    if( (_changed&VALUATION_PRICE_CHANGED) != 0 )
                        cbo.setValuationPrice( _valuationPrice );
                    if( (_changed&SOFT_LIMIT_RATIO_CHANGED) != 0 )
                        cbo.setSoftLimitRatio( _softLimitRatio );
                    if( (_changed&OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
                        cbo.setOffMarketWarningPips( _offMarketWarningPips );
                    if( (_changed&VIEWER_DATA_CHANGED) != 0 )
                        cbo.setViewerData( _viewerData );
                    if( (_changed&SUPER_PROPERTIES_CHANGED) != 0 )
                        cbo.setSuperProperties( _superProperties );
                    if( (_changed&BUSINESS_PROPERTIES_CHANGED) != 0 )
                        cbo.setBusinessProperties( _businessProperties );
            } finally {
                // The interceptor is restored and notified even when a setter throws; the
                // exception then propagates with any earlier setters already applied. When there
                // was none, the instance is left with null, as before.
                if( interceptor != null ) {
                    cbo._setInterceptor( interceptor );
                    interceptor.businessObjectAfterTransientChange(cbo,ctx);
                }
            }
        }
    }

    /**
     * Return subset of this delta as a new delta with specified subset of delta
     * state.
     *
     * @return a new delta
     */
    public BusinessObjectDelta cloneSubset(long properties)
    {
        CurrencyPairDelta r  = new CurrencyPairDelta();
        // Only bits set both here and in properties survive, so the getters below never throw. A
        // properties value of 0 gives an empty delta.
        long changed = getChanged() & properties;
        r._changed = changed;

        if( (changed & PK_CHANGED) != 0 )
            r._pk = getNewPK();
        if( (changed & BASE_CURRENCY_CHANGED) != 0 )
            r._baseCurrency = getNewBaseCurrency();
        if( (changed & COUNTER_CURRENCY_CHANGED) != 0 )
            r._counterCurrency = getNewCounterCurrency();
        if( (changed & DAYS_TO_SPOT_CHANGED) != 0 )
            r._daysToSpot = getNewDaysToSpot();
        if( (changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
            r._spotDisplayPrecision = getNewSpotDisplayPrecision();
        if( (changed & ONE_PIP_CHANGED) != 0 )
            r._onePip = getNewOnePip();
        if( (changed & FORWARD_POINT_SCALING_CHANGED) != 0 )
            r._forwardPointScaling = getNewForwardPointScaling();
        if( (changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
            r._invertedDisplayPrecision = getNewInvertedDisplayPrecision();
        if( (changed & ROOM_BY_NAME_CHANGED) != 0 )
            r._roomByName = getNewRoomByName();
        if( (changed & VALUATION_PRICE_CHANGED) != 0 )
            r._valuationPrice = getNewValuationPrice();
        if( (changed & SOFT_LIMIT_RATIO_CHANGED) != 0 )
            r._softLimitRatio = getNewSoftLimitRatio();
        if( (changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
            r._offMarketWarningPips = getNewOffMarketWarningPips();
        if( (changed & VIEWER_DATA_CHANGED) != 0 )
            r._viewerData = getNewViewerData();
        if( (changed & SUPER_PROPERTIES_CHANGED) != 0 )
            r._superProperties = getNewSuperProperties();
        if( (changed & BUSINESS_PROPERTIES_CHANGED) != 0 )
            r._businessProperties = getNewBusinessProperties();
        return r;
    }
    
    // Only mask is consulted, not this delta's own bits, so any combination of names can be
    // listed. The names match those used by encodeToElement.
    public StringBuilder appendFieldNames(StringBuilder sb, long mask, // NOSONAR
            String fieldSeparator)
    {
        //noinspection UnusedAssignment
        boolean firstProp = true;
        
        if( (mask&PK_CHANGED) != 0L ) { // NOSONAR
            // The separator goes before every name except the first, so there is none at the start
            // or end.
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("PK");
        }
        if( (mask&BASE_CURRENCY_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("baseCurrency");
        }
        if( (mask&COUNTER_CURRENCY_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("counterCurrency");
        }
        if( (mask&DAYS_TO_SPOT_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("daysToSpot");
        }
        if( (mask&SPOT_DISPLAY_PRECISION_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("spotDisplayPrecision");
        }
        if( (mask&ONE_PIP_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("onePip");
        }
        if( (mask&FORWARD_POINT_SCALING_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("forwardPointScaling");
        }
        if( (mask&INVERTED_DISPLAY_PRECISION_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("invertedDisplayPrecision");
        }
        if( (mask&ROOM_BY_NAME_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("roomByName");
        }
        if( (mask&VALUATION_PRICE_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("valuationPrice");
        }
        if( (mask&SOFT_LIMIT_RATIO_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("softLimitRatio");
        }
        if( (mask&OFF_MARKET_WARNING_PIPS_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("offMarketWarningPips");
        }
        if( (mask&VIEWER_DATA_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("viewerData");
        }
        if( (mask&SUPER_PROPERTIES_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("superProperties");
        }
        if( (mask&BUSINESS_PROPERTIES_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("businessProperties");
        }

        return sb;
    }
    
    // Every bit in mask must also be set in getChanged(), because each value comes from a getNew
    // getter that throws IllegalStateException for an unflagged property. A mask of 0 appends
    // nothing.
    public StringBuilder appendFieldValues(StringBuilder sb, long mask, // NOSONAR
            String fieldSeparator, String vauleSeparator)
    {
        //noinspection UnusedAssignment
        boolean firstProp = true;
        
        if( (mask&PK_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            // Null values are appended through StringBuilder, which writes them as the text
            // "null".
            sb.append("PK").append(vauleSeparator).append(getNewPK());
        }
        if( (mask&BASE_CURRENCY_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("baseCurrency").append(vauleSeparator).append(getNewBaseCurrency());
        }
        if( (mask&COUNTER_CURRENCY_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("counterCurrency").append(vauleSeparator).append(getNewCounterCurrency());
        }
        if( (mask&DAYS_TO_SPOT_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("daysToSpot").append(vauleSeparator).append(getNewDaysToSpot());
        }
        if( (mask&SPOT_DISPLAY_PRECISION_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("spotDisplayPrecision").append(vauleSeparator).append(getNewSpotDisplayPrecision());
        }
        if( (mask&ONE_PIP_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("onePip").append(vauleSeparator).append(getNewOnePip());
        }
        if( (mask&FORWARD_POINT_SCALING_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("forwardPointScaling").append(vauleSeparator).append(getNewForwardPointScaling());
        }
        if( (mask&INVERTED_DISPLAY_PRECISION_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("invertedDisplayPrecision").append(vauleSeparator).append(getNewInvertedDisplayPrecision());
        }
        if( (mask&ROOM_BY_NAME_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("roomByName").append(vauleSeparator).append(getNewRoomByName());
        }
        if( (mask&VALUATION_PRICE_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("valuationPrice").append(vauleSeparator).append(getNewValuationPrice());
        }
        if( (mask&SOFT_LIMIT_RATIO_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("softLimitRatio").append(vauleSeparator).append(getNewSoftLimitRatio());
        }
        if( (mask&OFF_MARKET_WARNING_PIPS_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("offMarketWarningPips").append(vauleSeparator).append(getNewOffMarketWarningPips());
        }
        if( (mask&VIEWER_DATA_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("viewerData").append(vauleSeparator).append(getNewViewerData());
        }
        if( (mask&SUPER_PROPERTIES_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            firstProp = false;
            sb.append("superProperties").append(vauleSeparator).append(getNewSuperProperties());
        }
        if( (mask&BUSINESS_PROPERTIES_CHANGED) != 0L ) { // NOSONAR
            if( !firstProp )
                sb.append(fieldSeparator);
            //noinspection UnusedAssignment
            firstProp = false;
            sb.append("businessProperties").append(vauleSeparator).append(getNewBusinessProperties());
        }

        return sb;
    }    /**
     * Join the given array of deltas into a single delta.  The join is positional.  That
     * is, the later deltas are overlayed on top of earlier deltas.
     *
     * @param a array of deltas to join
     * @return joined delta
     */
    @SuppressWarnings({"ManualArrayCopy"})
    public static CurrencyPairDelta join(CurrencyPairDelta[] a)
    {
        // a must not be null; an empty array yields an empty delta.
        return join( a, 0, a.length );
    }

    /**
     * Join the given array of deltas into a single delta.  The join is positional.  That
     * is, the later deltas are overlayed on top of earlier deltas.
     *
     * @param a     array of deltas to join
     * @param start starting index of span to join
     * @param len   number of deltas in span to join
     * @return joined delta
     */
    public static CurrencyPairDelta join(CurrencyPairDelta[] a, int start, int len)
    {
        // An empty span (len 0) returns an empty delta. Every element in a[start..start+len-1]
        // must be non-null and every index in that span must lie inside the array.
        CurrencyPairDelta r = new CurrencyPairDelta();

        // walking backwards will let us simple update live ones while ignoring
        // known changes
        for( int i = start+len-1; i >= start; i-- ) {
            CurrencyPairDelta p = a[i];
            // Only bits not already taken from a later delta are copied, so the highest index wins
            // for each property. If a[0] sets daysToSpot to 2 and a[1] sets it to 3, a[1] is read
            // first and gives 3, and a[0]'s bit is then masked out.
            long unknownChanges = p.getChanged() & ~r._changed;

            if( (unknownChanges & PK_CHANGED) != 0 )
                r._pk = p.getNewPK();
            if( (unknownChanges & BASE_CURRENCY_CHANGED) != 0 )
                r._baseCurrency = p.getNewBaseCurrency();
            if( (unknownChanges & COUNTER_CURRENCY_CHANGED) != 0 )
                r._counterCurrency = p.getNewCounterCurrency();
            if( (unknownChanges & DAYS_TO_SPOT_CHANGED) != 0 )
                r._daysToSpot = p.getNewDaysToSpot();
            if( (unknownChanges & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
                r._spotDisplayPrecision = p.getNewSpotDisplayPrecision();
            if( (unknownChanges & ONE_PIP_CHANGED) != 0 )
                r._onePip = p.getNewOnePip();
            if( (unknownChanges & FORWARD_POINT_SCALING_CHANGED) != 0 )
                r._forwardPointScaling = p.getNewForwardPointScaling();
            if( (unknownChanges & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
                r._invertedDisplayPrecision = p.getNewInvertedDisplayPrecision();
            if( (unknownChanges & ROOM_BY_NAME_CHANGED) != 0 )
                r._roomByName = p.getNewRoomByName();
            if( (unknownChanges & VALUATION_PRICE_CHANGED) != 0 )
                r._valuationPrice = p.getNewValuationPrice();
            if( (unknownChanges & SOFT_LIMIT_RATIO_CHANGED) != 0 )
                r._softLimitRatio = p.getNewSoftLimitRatio();
            if( (unknownChanges & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
                r._offMarketWarningPips = p.getNewOffMarketWarningPips();
            if( (unknownChanges & VIEWER_DATA_CHANGED) != 0 )
                r._viewerData = p.getNewViewerData();
            if( (unknownChanges & SUPER_PROPERTIES_CHANGED) != 0 )
                r._superProperties = p.getNewSuperProperties();
            if( (unknownChanges & BUSINESS_PROPERTIES_CHANGED) != 0 )
                r._businessProperties = p.getNewBusinessProperties();

            // The bits are merged only after the values are copied, so the earlier deltas visited
            // next cannot overwrite these properties.
            r._changed |= unknownChanges;
        }

        return r;
    }

    //----- Externalizable API

    /**
     * Deserializes this instance from the stream.  No assertion is made as to
     * the consistency of the object relative to invariants defined by the
     * application.
     *
     * @param in stream to read from
     * @exception ClassNotFoundException the version identifier of the
     * serialized representation cannot be understood
     * @exception IOException general read error occurred
     */
    public void readExternal(ObjectInput in)
            throws ClassNotFoundException, IOException
    {
        // The fields are about to be overwritten, so the cached hash must be cleared. Fields whose
        // bits are clear keep their old contents, which nothing reads.
        _hash = 0;
        // Unlike the packed form, this stream has no version number. The mask comes first and
        // decides which fields follow.
        _changed = IOUtil.readPackedLong(in);
        if( (_changed & PK_CHANGED) != 0 )
            _pk = (CurrencyPairPK) IOUtil.readObject(in);

        if( (_changed & BASE_CURRENCY_CHANGED) != 0 )
            _baseCurrency = (Currency) IOUtil.readObject(in);

        if( (_changed & COUNTER_CURRENCY_CHANGED) != 0 )
            _counterCurrency = (Currency) IOUtil.readObject(in);

        if( (_changed & DAYS_TO_SPOT_CHANGED) != 0 )
            _daysToSpot = IOUtil.readPackedInt(in);

        if( (_changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
            _spotDisplayPrecision = IOUtil.readPackedInt(in);

        if( (_changed & ONE_PIP_CHANGED) != 0 )
            _onePip = (DecimalValue) IOUtil.readObject(in);

        if( (_changed & FORWARD_POINT_SCALING_CHANGED) != 0 )
            _forwardPointScaling = IOUtil.readPackedInt(in);

        if( (_changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
            _invertedDisplayPrecision = IOUtil.readPackedInt(in);

        if( (_changed & ROOM_BY_NAME_CHANGED) != 0 )
            _roomByName = (ImmutableHashMap) IOUtil.readObject(in);

        if( (_changed & VALUATION_PRICE_CHANGED) != 0 )
            _valuationPrice = (DecimalValue) IOUtil.readObject(in);

        if( (_changed & SOFT_LIMIT_RATIO_CHANGED) != 0 )
            _softLimitRatio = (DecimalValue) IOUtil.readObject(in);

        if( (_changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
            _offMarketWarningPips = IOUtil.readPackedInt(in);

        if( (_changed & VIEWER_DATA_CHANGED) != 0 )
            _viewerData = (ViewerData) IOUtil.readObject(in);

        if( (_changed & SUPER_PROPERTIES_CHANGED) != 0 )
            _superProperties = (ImmutableProperties) IOUtil.readObject(in);

        if( (_changed & BUSINESS_PROPERTIES_CHANGED) != 0 )
            _businessProperties = (ImmutableProperties) IOUtil.readObject(in);

    }

    /**
     * Serializes this instance to the stream.
     *
     * @param out stream to write to
     * @exception IOException error writing to output
     */
    public void writeExternal(ObjectOutput out)
            throws IOException
    {
        // The mask goes first, then the flagged fields in bit order. readExternal reads in exactly
        // this order and uses the same int and object encodings, so any change here must be
        // mirrored there.
        IOUtil.writePackedLong(out,_changed);

        if( (_changed & PK_CHANGED) != 0 )
            IOUtil.writeObject(out,_pk);

        if( (_changed & BASE_CURRENCY_CHANGED) != 0 )
            IOUtil.writeObject(out,_baseCurrency);

        if( (_changed & COUNTER_CURRENCY_CHANGED) != 0 )
            IOUtil.writeObject(out,_counterCurrency);

        if( (_changed & DAYS_TO_SPOT_CHANGED) != 0 )
            IOUtil.writePackedInt(out,_daysToSpot);

        if( (_changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
            IOUtil.writePackedInt(out,_spotDisplayPrecision);

        if( (_changed & ONE_PIP_CHANGED) != 0 )
            IOUtil.writeObject(out,_onePip);

        if( (_changed & FORWARD_POINT_SCALING_CHANGED) != 0 )
            IOUtil.writePackedInt(out,_forwardPointScaling);

        if( (_changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
            IOUtil.writePackedInt(out,_invertedDisplayPrecision);

        if( (_changed & ROOM_BY_NAME_CHANGED) != 0 )
            IOUtil.writeObject(out,_roomByName);

        if( (_changed & VALUATION_PRICE_CHANGED) != 0 )
            IOUtil.writeObject(out,_valuationPrice);

        if( (_changed & SOFT_LIMIT_RATIO_CHANGED) != 0 )
            IOUtil.writeObject(out,_softLimitRatio);

        if( (_changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
            IOUtil.writePackedInt(out,_offMarketWarningPips);

        if( (_changed & VIEWER_DATA_CHANGED) != 0 )
            IOUtil.writeObject(out,_viewerData);

        if( (_changed & SUPER_PROPERTIES_CHANGED) != 0 )
            IOUtil.writeObject(out,_superProperties);

        if( (_changed & BUSINESS_PROPERTIES_CHANGED) != 0 )
            IOUtil.writeObject(out,_businessProperties);

    }

    //----- Packable API

    /**
     * Return the packer object
     *
     * @return packer
     * @see #PACKER
     */
    public Packer getPacker()
    {
        return PACKER;
    }

    //----- Packer

    /**
     * {@link Packer} implementation for {@link CurrencyPairDelta}.
     */
    @SuppressWarnings("WeakerAccess")
    public static class P
	    extends AbstractPacker
    {
        /**
         * Read a {@link CurrencyPairDelta} instance from packed.
         *
         * @param in packer input
         * @exception ClassNotFoundException a serialized class cannot be decoded
         * @exception StreamCorruptedException serialized form cannot be handled
         * @exception IOException error reading from input
         * @return isntance read from input, may be <code>null</code> based
         * on serialized form
         */
        public Object readPacked(PackedDataSource in)
            throws IOException, ClassNotFoundException
        {
            // This returns null when the stream holds the null marker instead of a delta.
            return _readPackedImpl(in);
        }

        /**
         * Write a {@link CurrencyPairDelta} to packed.
         *
         * @param out packer output
         * @param obj instance to write, may be <code>null</code>
         * @exception IOException error writing packed form
         */
        public void writePacked(PackedDataSink out, Object obj)
            throws IOException
        {
            // obj may be null, which writes the null marker. Any other type fails the cast.
            _writePackedImpl(out, (CurrencyPairDelta)obj);
        }
    }
    
    //----- Packer API
    
    /**
     * Packer instance.
     */
    public static final P PACKER = new P();

    // One codec for roomByName, with String keys through StringPacker and RoomPKSet values through
    // RoomPKSet.PACKER. The packed read and write both use it, so the two sides cannot drift
    // apart.
    private static final Packer ROOM_BY_NAME_PACKER = new ImmutableHashMapPacker(
            StringPacker.INSTANCE,false,
            RoomPKSet.PACKER,false
    );
    
    static CurrencyPairDelta _readPackedImpl(PackedDataSource in)
            throws IOException, ClassNotFoundException
    {
        CurrencyPairDelta r;
        int version = in.readInt();
        if( version == PACKED_FORM_VERSION ) {
            // continue
        } else if( version == -1412410892 )
          return null;
        else
          throw new StreamCorruptedException("expected version 1412410891 got " +
              version);
        r = new CurrencyPairDelta();
        // The packed form carries the full 64-bit mask as a fixed long, and the fields follow it
        // in bit order.
        long changed = in.readLong();
        r._changed = changed;

        if( (changed & PK_CHANGED) != 0 )
            r._pk = (CurrencyPairPK) CurrencyPairPK.PACKER.readPacked(in);

        if( (changed & BASE_CURRENCY_CHANGED) != 0 )
            r._baseCurrency = (Currency) Currency.PACKER.readPacked(in);

        if( (changed & COUNTER_CURRENCY_CHANGED) != 0 )
            r._counterCurrency = (Currency) Currency.PACKER.readPacked(in);

        // Int properties are written and read as fixed-width ints here, not as the packed ints
        // used by the Externalizable form.
        if( (changed & DAYS_TO_SPOT_CHANGED) != 0 )
            r._daysToSpot = in.readInt();

        if( (changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
            r._spotDisplayPrecision = in.readInt();

        if( (changed & ONE_PIP_CHANGED) != 0 )
            r._onePip = (DecimalValue) DecimalValue.PACKER.readPacked(in);

        if( (changed & FORWARD_POINT_SCALING_CHANGED) != 0 )
            r._forwardPointScaling = in.readInt();

        if( (changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
            r._invertedDisplayPrecision = in.readInt();

        if( (changed & ROOM_BY_NAME_CHANGED) != 0 ) {
            //noinspection unchecked
            r._roomByName = (ImmutableHashMap) ROOM_BY_NAME_PACKER.readPacked(in);
        }

        if( (changed & VALUATION_PRICE_CHANGED) != 0 )
            r._valuationPrice = (DecimalValue) DecimalValue.PACKER.readPacked(in);

        if( (changed & SOFT_LIMIT_RATIO_CHANGED) != 0 )
            r._softLimitRatio = (DecimalValue) DecimalValue.PACKER.readPacked(in);

        if( (changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
            r._offMarketWarningPips = in.readInt();

        if( (changed & VIEWER_DATA_CHANGED) != 0 )
            r._viewerData = (ViewerData) ViewerData.PACKER.readPacked(in);

        if( (changed & SUPER_PROPERTIES_CHANGED) != 0 )
            r._superProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(in);

        if( (changed & BUSINESS_PROPERTIES_CHANGED) != 0 )
            r._businessProperties = (ImmutableProperties) ImmutableProperties.PACKER.readPacked(in);

        return r;
    }

    static void _writePackedImpl(PackedDataSink out, CurrencyPairDelta delta)
            throws IOException
    {
        // A null delta is written as the version's complement alone. _readPackedImpl turns that
        // marker back into null.
        if( delta == null ) {
          out.writeInt( -1412410892 );
          return;
        }
        out.writeInt( PACKED_FORM_VERSION );
        long changed = delta._changed;
        out.writeLong(changed);

        // Fields are written in ascending bit order, and each is written only if its bit is set.
        // Reordering or adding a property must be done the same way in _readPackedImpl, or every
        // later field is misread.
        if( (changed & PK_CHANGED) != 0 )
            CurrencyPairPK.PACKER.writePacked(out,delta._pk);

        if( (changed & BASE_CURRENCY_CHANGED) != 0 )
            Currency.PACKER.writePacked(out,delta._baseCurrency);

        if( (changed & COUNTER_CURRENCY_CHANGED) != 0 )
            Currency.PACKER.writePacked(out,delta._counterCurrency);

        if( (changed & DAYS_TO_SPOT_CHANGED) != 0 )
            out.writeInt(delta._daysToSpot);

        if( (changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
            out.writeInt(delta._spotDisplayPrecision);

        if( (changed & ONE_PIP_CHANGED) != 0 )
            DecimalValue.PACKER.writePacked(out,delta._onePip);

        if( (changed & FORWARD_POINT_SCALING_CHANGED) != 0 )
            out.writeInt(delta._forwardPointScaling);

        if( (changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
            out.writeInt(delta._invertedDisplayPrecision);

        if( (changed & ROOM_BY_NAME_CHANGED) != 0 )
            ROOM_BY_NAME_PACKER.writePacked(out,delta._roomByName);

        if( (changed & VALUATION_PRICE_CHANGED) != 0 )
            DecimalValue.PACKER.writePacked(out,delta._valuationPrice);

        if( (changed & SOFT_LIMIT_RATIO_CHANGED) != 0 )
            DecimalValue.PACKER.writePacked(out,delta._softLimitRatio);

        if( (changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
            out.writeInt(delta._offMarketWarningPips);

        if( (changed & VIEWER_DATA_CHANGED) != 0 )
            ViewerData.PACKER.writePacked(out,delta._viewerData);

        if( (changed & SUPER_PROPERTIES_CHANGED) != 0 )
            ImmutableProperties.PACKER.writePacked(out,delta._superProperties);

        if( (changed & BUSINESS_PROPERTIES_CHANGED) != 0 )
            ImmutableProperties.PACKER.writePacked(out,delta._businessProperties);

    }

    //----- Object API

    /**
     * Compare this object against another for equality.  Deltas are equal
     * when they change the same properties to equal new values.
     *
     * @param o value to compare against, may be <code>null</code>
     * @return <code>true</code> if the deltas match, <code>false</code> if not
     */
    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    public boolean equals(Object o)
    {
        // null and other types fall out here, because instanceof is false for null.
        if( !(o instanceof CurrencyPairDelta) )
            return false;

        CurrencyPairDelta other = (CurrencyPairDelta)o;
        // Different masks mean unequal, even when the differing properties would hold equal
        // values.
        if( getChanged() != other.getChanged() )
            return false;

        CurrencyPairDelta self = this;

        CurrencyPairPK selfPK;
        CurrencyPairPK otherPK;
        // The masks are equal at this point, so other's getters cannot throw for any bit set here.
        // Fields whose bits are clear are never compared.
        if( (_changed & PK_CHANGED) != 0 && (selfPK = self.getNewPK(  )) != (otherPK = other.getNewPK(  )) &&
                (selfPK == null || otherPK == null || !selfPK.equals( otherPK )) )
            return false;
        Currency selfBaseCurrency;
        Currency otherBaseCurrency;
        if( (_changed & BASE_CURRENCY_CHANGED) != 0 && (selfBaseCurrency = self.getNewBaseCurrency(  )) != (otherBaseCurrency = other.getNewBaseCurrency(  )) &&
                (selfBaseCurrency == null || otherBaseCurrency == null || !selfBaseCurrency.equals( otherBaseCurrency )) )
            return false;
        Currency selfCounterCurrency;
        Currency otherCounterCurrency;
        if( (_changed & COUNTER_CURRENCY_CHANGED) != 0 && (selfCounterCurrency = self.getNewCounterCurrency(  )) != (otherCounterCurrency = other.getNewCounterCurrency(  )) &&
                (selfCounterCurrency == null || otherCounterCurrency == null || !selfCounterCurrency.equals( otherCounterCurrency )) )
            return false;
        if( (_changed & DAYS_TO_SPOT_CHANGED) != 0 && self.getNewDaysToSpot(  ) != other.getNewDaysToSpot(  ) )
            return false;
        if( (_changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 && self.getNewSpotDisplayPrecision(  ) != other.getNewSpotDisplayPrecision(  ) )
            return false;
        DecimalValue selfOnePip;
        DecimalValue otherOnePip;
        if( (_changed & ONE_PIP_CHANGED) != 0 && (selfOnePip = self.getNewOnePip(  )) != (otherOnePip = other.getNewOnePip(  )) &&
                (selfOnePip == null || otherOnePip == null || !selfOnePip.equals( otherOnePip )) )
            return false;
        if( (_changed & FORWARD_POINT_SCALING_CHANGED) != 0 && self.getNewForwardPointScaling(  ) != other.getNewForwardPointScaling(  ) )
            return false;
        if( (_changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 && self.getNewInvertedDisplayPrecision(  ) != other.getNewInvertedDisplayPrecision(  ) )
            return false;
        ImmutableHashMap selfRoomByName;
        ImmutableHashMap otherRoomByName;
        if( (_changed & ROOM_BY_NAME_CHANGED) != 0 && (selfRoomByName = self.getNewRoomByName(  )) != (otherRoomByName = other.getNewRoomByName(  )) &&
                (selfRoomByName == null || otherRoomByName == null || !selfRoomByName.equals( otherRoomByName )) )
            return false;
        DecimalValue selfValuationPrice;
        DecimalValue otherValuationPrice;
        if( (_changed & VALUATION_PRICE_CHANGED) != 0 && (selfValuationPrice = self.getNewValuationPrice(  )) != (otherValuationPrice = other.getNewValuationPrice(  )) &&
                (selfValuationPrice == null || otherValuationPrice == null || !selfValuationPrice.equals( otherValuationPrice )) )
            return false;
        DecimalValue selfSoftLimitRatio;
        DecimalValue otherSoftLimitRatio;
        if( (_changed & SOFT_LIMIT_RATIO_CHANGED) != 0 && (selfSoftLimitRatio = self.getNewSoftLimitRatio(  )) != (otherSoftLimitRatio = other.getNewSoftLimitRatio(  )) &&
                (selfSoftLimitRatio == null || otherSoftLimitRatio == null || !selfSoftLimitRatio.equals( otherSoftLimitRatio )) )
            return false;
        if( (_changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 && self.getNewOffMarketWarningPips(  ) != other.getNewOffMarketWarningPips(  ) )
            return false;
        ViewerData selfViewerData;
        ViewerData otherViewerData;
        if( (_changed & VIEWER_DATA_CHANGED) != 0 && (selfViewerData = self.getNewViewerData(  )) != (otherViewerData = other.getNewViewerData(  )) &&
                (selfViewerData == null || otherViewerData == null || !selfViewerData.equals( otherViewerData )) )
            return false;
        ImmutableProperties selfSuperProperties;
        ImmutableProperties otherSuperProperties;
        if( (_changed & SUPER_PROPERTIES_CHANGED) != 0 && (selfSuperProperties = self.getNewSuperProperties(  )) != (otherSuperProperties = other.getNewSuperProperties(  )) &&
                (selfSuperProperties == null || otherSuperProperties == null || !selfSuperProperties.equals( otherSuperProperties )) )
            return false;
        ImmutableProperties selfBusinessProperties;
        ImmutableProperties otherBusinessProperties;
        if( (_changed & BUSINESS_PROPERTIES_CHANGED) != 0 && (selfBusinessProperties = self.getNewBusinessProperties(  )) != (otherBusinessProperties = other.getNewBusinessProperties(  )) &&
                (selfBusinessProperties == null || otherBusinessProperties == null || !selfBusinessProperties.equals( otherBusinessProperties )) )
            return false;
        return true;
    }

    /**
     * Return hash code for this object, computed from the change flags and
     * the new values of the changed properties and cached.
     *
     * @return hash code
     */
    public int hashCode()
    {
        // _hash is a cache in which 0 means "not yet computed"; it is transient, so a deserialized
        // instance recomputes it.
        int tmp = _hash;
        if( tmp == 0 ) {
            // The low word of the mask is XORed with the high word times 29; multiplication binds
            // tighter than ^. For a mask of DAYS_TO_SPOT_CHANGED alone, tmp starts at 8 ^ 0 = 8.
            tmp = (int)_changed ^ (int)((_changed>>>32L))*29;
            if( (_changed & PK_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewPK(  )==null?0:getNewPK(  ).hashCode(  ));
            if( (_changed & BASE_CURRENCY_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewBaseCurrency(  )==null?0:getNewBaseCurrency(  ).hashCode(  ));
            if( (_changed & COUNTER_CURRENCY_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewCounterCurrency(  )==null?0:getNewCounterCurrency(  ).hashCode(  ));
            if( (_changed & DAYS_TO_SPOT_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ getNewDaysToSpot(  );
            if( (_changed & SPOT_DISPLAY_PRECISION_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ getNewSpotDisplayPrecision(  );
            if( (_changed & ONE_PIP_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewOnePip(  )==null?0:getNewOnePip(  ).hashCode(  ));
            if( (_changed & FORWARD_POINT_SCALING_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ getNewForwardPointScaling(  );
            if( (_changed & INVERTED_DISPLAY_PRECISION_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ getNewInvertedDisplayPrecision(  );
            if( (_changed & ROOM_BY_NAME_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewRoomByName(  )==null?0:getNewRoomByName(  ).hashCode(  ));
            if( (_changed & VALUATION_PRICE_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewValuationPrice(  )==null?0:getNewValuationPrice(  ).hashCode(  ));
            if( (_changed & SOFT_LIMIT_RATIO_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewSoftLimitRatio(  )==null?0:getNewSoftLimitRatio(  ).hashCode(  ));
            if( (_changed & OFF_MARKET_WARNING_PIPS_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ getNewOffMarketWarningPips(  );
            if( (_changed & VIEWER_DATA_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewViewerData(  )==null?0:getNewViewerData(  ).hashCode(  ));
            if( (_changed & SUPER_PROPERTIES_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewSuperProperties(  )==null?0:getNewSuperProperties(  ).hashCode(  ));
            if( (_changed & BUSINESS_PROPERTIES_CHANGED) != 0 )
                    tmp = (int)(tmp*137L) ^ (int)(((tmp*137L)>>>32L)) ^ (getNewBusinessProperties(  )==null?0:getNewBusinessProperties(  ).hashCode(  ));

            // A real hash of 0 is replaced with 130 so the cache test above does not treat it as
            // missing and recompute every time.
            if( tmp == 0 )
                tmp = 130;
            _hash = tmp;
        }
        return tmp;
    }

    /**
     * Return toString for this object.
     *
     * @return toString value
     */
    public String toString()
    {
        return XMLUtil.getXMLFragment(this);
    }

    //----- DOMCustomRecreatable

    public String defaultElementName()
    {
        return null;
    }
    public void encodeToElement(DOMEncoder encoder, Element el)
    {
        // Only flagged properties become child elements. The property names used here are the keys
        // decodeFromElement looks for, so renaming one breaks round-tripping.
        if( (_changed&PK_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "PK", _pk ) );

        if( (_changed&BASE_CURRENCY_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "baseCurrency", _baseCurrency ) );

        if( (_changed&COUNTER_CURRENCY_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "counterCurrency", _counterCurrency ) );

        if( (_changed&DAYS_TO_SPOT_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "daysToSpot", _daysToSpot ) );

        if( (_changed&SPOT_DISPLAY_PRECISION_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "spotDisplayPrecision", _spotDisplayPrecision ) );

        if( (_changed&ONE_PIP_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "onePip", _onePip ) );

        if( (_changed&FORWARD_POINT_SCALING_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "forwardPointScaling", _forwardPointScaling ) );

        if( (_changed&INVERTED_DISPLAY_PRECISION_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "invertedDisplayPrecision", _invertedDisplayPrecision ) );

        if( (_changed&ROOM_BY_NAME_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "roomByName", _roomByName ) );

        if( (_changed&VALUATION_PRICE_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "valuationPrice", _valuationPrice ) );

        if( (_changed&SOFT_LIMIT_RATIO_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "softLimitRatio", _softLimitRatio ) );

        if( (_changed&OFF_MARKET_WARNING_PIPS_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "offMarketWarningPips", _offMarketWarningPips ) );

        if( (_changed&VIEWER_DATA_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "viewerData", _viewerData ) );

        if( (_changed&SUPER_PROPERTIES_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "superProperties", _superProperties ) );

        if( (_changed&BUSINESS_PROPERTIES_CHANGED)!=0 )
        	el.appendChild( encoder.encodeBeanProperty( CurrencyPair.class, "businessProperties", _businessProperties ) );

    }

    public static Object decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList els)
    {
        // A property is flagged only if its element is present. Each element is removed from els
        // once decoded, so anything left afterwards was not consumed here.
        CurrencyPairDelta tmp = new CurrencyPairDelta();
        if( els.peek("PK")!=null ) {
            tmp._pk = (CurrencyPairPK)decoder.decode(els.remove("PK"),CurrencyPairPK.class);
            tmp._changed |= PK_CHANGED;
        }

        if( els.peek("baseCurrency")!=null ) {
            tmp._baseCurrency = (Currency)decoder.decode(els.remove("baseCurrency"),Currency.class);
            tmp._changed |= BASE_CURRENCY_CHANGED;
        }

        if( els.peek("counterCurrency")!=null ) {
            tmp._counterCurrency = (Currency)decoder.decode(els.remove("counterCurrency"),Currency.class);
            tmp._changed |= COUNTER_CURRENCY_CHANGED;
        }

        if( els.peek("daysToSpot")!=null ) {
            // Decoded as the primitive int type and unboxed into the field.
            tmp._daysToSpot = (Integer)decoder.decode(els.remove("daysToSpot"),Integer.TYPE);
            tmp._changed |= DAYS_TO_SPOT_CHANGED;
        }

        if( els.peek("spotDisplayPrecision")!=null ) {
            tmp._spotDisplayPrecision = (Integer)decoder.decode(els.remove("spotDisplayPrecision"),Integer.TYPE);
            tmp._changed |= SPOT_DISPLAY_PRECISION_CHANGED;
        }

        if( els.peek("onePip")!=null ) {
            tmp._onePip = (DecimalValue)decoder.decode(els.remove("onePip"),DecimalValue.class);
            tmp._changed |= ONE_PIP_CHANGED;
        }

        if( els.peek("forwardPointScaling")!=null ) {
            tmp._forwardPointScaling = (Integer)decoder.decode(els.remove("forwardPointScaling"),Integer.TYPE);
            tmp._changed |= FORWARD_POINT_SCALING_CHANGED;
        }

        if( els.peek("invertedDisplayPrecision")!=null ) {
            tmp._invertedDisplayPrecision = (Integer)decoder.decode(els.remove("invertedDisplayPrecision"),Integer.TYPE);
            tmp._changed |= INVERTED_DISPLAY_PRECISION_CHANGED;
        }

        if( els.peek("roomByName")!=null ) {
            //noinspection unchecked
            tmp._roomByName = (ImmutableHashMap<String,RoomPKSet>)decoder.decode(els.remove("roomByName"),ImmutableHashMap.class);
            tmp._changed |= ROOM_BY_NAME_CHANGED;
        }

        if( els.peek("valuationPrice")!=null ) {
            tmp._valuationPrice = (DecimalValue)decoder.decode(els.remove("valuationPrice"),DecimalValue.class);
            tmp._changed |= VALUATION_PRICE_CHANGED;
        }

        if( els.peek("softLimitRatio")!=null ) {
            tmp._softLimitRatio = (DecimalValue)decoder.decode(els.remove("softLimitRatio"),DecimalValue.class);
            tmp._changed |= SOFT_LIMIT_RATIO_CHANGED;
        }

        if( els.peek("offMarketWarningPips")!=null ) {
            tmp._offMarketWarningPips = (Integer)decoder.decode(els.remove("offMarketWarningPips"),Integer.TYPE);
            tmp._changed |= OFF_MARKET_WARNING_PIPS_CHANGED;
        }

        if( els.peek("viewerData")!=null ) {
            tmp._viewerData = (ViewerData)decoder.decode(els.remove("viewerData"),ViewerData.class);
            tmp._changed |= VIEWER_DATA_CHANGED;
        }

        if( els.peek("superProperties")!=null ) {
            tmp._superProperties = (ImmutableProperties)decoder.decode(els.remove("superProperties"),ImmutableProperties.class);
            tmp._changed |= SUPER_PROPERTIES_CHANGED;
        }

        if( els.peek("businessProperties")!=null ) {
            tmp._businessProperties = (ImmutableProperties)decoder.decode(els.remove("businessProperties"),ImmutableProperties.class);
            tmp._changed |= BUSINESS_PROPERTIES_CHANGED;
        }

        return tmp;
    }

}
