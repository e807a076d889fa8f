/*
 * Holds the settings of one currency pair as a business object: its key, its base and counter
 * currencies, its precisions and pip size, a valuation price, a soft limit ratio, a room map,
 * viewer data and two property sets. Every setter runs an inherited write check, then wraps the
 * assignment in paired before/after change events, and some setters normalise the value by joining
 * units, checking a range or turning null into empty. The object converts to and from three forms:
 * Java externalization, which goes through the setters; a versioned packed form, which writes
 * fields directly and carries the cached hash; and XML as a Java bean. Equality and a lazily
 * cached hash cover all fifteen fields, and rate units derived from the two currencies decide
 * display precision.
 */
package com.tallero.ccypair;

import com.tallero.room.RoomPKSet;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableHashMap;
import com.sydatro.map.ImmutableHashMapPacker;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.Units;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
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
import java.text.Format;

import org.w3c.dom.Element;

public class CurrencyPairImpl extends AbstractBusinessObject
        implements CurrencyPair, Externalizable, Packable, DOMCustomRecreatable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(CurrencyPairImpl.class)^0x0L;

    /**
     * Written first in the packed form and checked on read. Any leading value other than this one
     * or the null marker makes _readPackedImpl throw StreamCorruptedException, so a change to the
     * packed field list or order goes together with a new value here.
     */
    static final int PACKED_FORM_VERSION = -1010041949;

    /**
     * Key of this pair. Its getter runs no read check, and format puts its lock order minor first
     * in summaries, or -1 when it is null.
     */
    private CurrencyPairPK _pk;

    /**
     * Base and counter currencies. Both must be non-null before onePip and valuationPrice are
     * stored, or those two values are kept without [counter/base] units.
     */
    private Currency _baseCurrency;
    private Currency _counterCurrency;
    private int _daysToSpot;
    private int _spotDisplayPrecision;
    private DecimalValue _onePip;
    private int _forwardPointScaling;
    private int _invertedDisplayPrecision;
    /**
     * Map from room name to a set of room keys. It is packed with COMPOUND_PACKER_1, and format
     * uses its size as the room count.
     */
    private ImmutableHashMap<String, RoomPKSet> _roomByName;
    private DecimalValue _valuationPrice;
    /**
     * Its setter keeps this within [0..1] and tags it with identity units; the packed reader and
     * the internal constructor assign it without that check.
     */
    private DecimalValue _softLimitRatio;
    private int _offMarketWarningPips;
    private ViewerData _viewerData;
    /**
     * Through the setters neither property set is ever null, because null is replaced by
     * ImmutableProperties.EMPTY; the internal constructor and the packed reader store whatever
     * they are given.
     */
    private ImmutableProperties _superProperties;
    private ImmutableProperties _businessProperties;

    // no-arg constructor with Java defaults, for XML decoder or customizing in bulk.
    public CurrencyPairImpl() {
    }

    /**
     * Sets every field through its setter, so each write check, change event and normalisation
     * applies, and then sets locking level 3.
     */
    public CurrencyPairImpl(CurrencyPairPK newPK,
            Currency newBaseCurrency,
            Currency newCounterCurrency,
            int newDaysToSpot,
            int newSpotDisplayPrecision,
            DecimalValue newOnePip,
            int newForwardPointScaling,
            int newInvertedDisplayPrecision,
            ImmutableHashMap<String, RoomPKSet> newRoomByName,
            DecimalValue newValuationPrice,
            DecimalValue newSoftLimitRatio,
            int newOffMarketWarningPips,
            ViewerData newViewerData,
            ImmutableProperties newSuperProperties,
            ImmutableProperties newBusinessProperties) {
        setPK(newPK);
        // The currencies are set before onePip and valuationPrice because those setters join
        // [counter/base] units only when both currencies are already non-null. Setting the
        // currencies after them would leave both values without units.
        setBaseCurrency(newBaseCurrency);
        setCounterCurrency(newCounterCurrency);
        setDaysToSpot(newDaysToSpot);
        setSpotDisplayPrecision(newSpotDisplayPrecision);
        setOnePip(newOnePip);
        setForwardPointScaling(newForwardPointScaling);
        setInvertedDisplayPrecision(newInvertedDisplayPrecision);
        setRoomByName(newRoomByName);
        setValuationPrice(newValuationPrice);
        setSoftLimitRatio(newSoftLimitRatio);
        setOffMarketWarningPips(newOffMarketWarningPips);
        setViewerData(newViewerData);
        // Null property arguments become ImmutableProperties.EMPTY here, so a pair built with null
        // properties equals one built with empty ones.
        setSuperProperties(newSuperProperties);
        setBusinessProperties(newBusinessProperties);
        // This is set last, after every setter call above has run, and it is the same level that
        // clone gives its copies.
        _setLockingLevel(3);
    }

    // internal constructor using all fields including the cached hash
    CurrencyPairImpl(CurrencyPairPK newPK,
            Currency newBaseCurrency,
            Currency newCounterCurrency,
            int newDaysToSpot,
            int newSpotDisplayPrecision,
            DecimalValue newOnePip,
            int newForwardPointScaling,
            int newInvertedDisplayPrecision,
            ImmutableHashMap<String, RoomPKSet> newRoomByName,
            DecimalValue newValuationPrice,
            DecimalValue newSoftLimitRatio,
            int newOffMarketWarningPips,
            ViewerData newViewerData,
            ImmutableProperties newSuperProperties,
            ImmutableProperties newBusinessProperties,
            int hash) {
        // Copies each argument straight into its field, with no write checks, no change events, no
        // unit joining, no ratio range check and no null-to-empty coercion. The given hash becomes
        // the cached value, so it should equal what hashCodeImpl would give for these fields, or
        // be 0 so that hashCode recomputes it. No locking level is set here.
        _pk = newPK;
        _baseCurrency = newBaseCurrency;
        _counterCurrency = newCounterCurrency;
        _daysToSpot = newDaysToSpot;
        _spotDisplayPrecision = newSpotDisplayPrecision;
        _onePip = newOnePip;
        _forwardPointScaling = newForwardPointScaling;
        _invertedDisplayPrecision = newInvertedDisplayPrecision;
        _roomByName = newRoomByName;
        _valuationPrice = newValuationPrice;
        _softLimitRatio = newSoftLimitRatio;
        _offMarketWarningPips = newOffMarketWarningPips;
        _viewerData = newViewerData;
        _superProperties = newSuperProperties;
        _businessProperties = newBusinessProperties;
        _hash = hash;
    }

    @Override
    public void copyFrom(BusinessObject src) {
        // Builds the delta from this object's state to src's state and applies it back onto this
        // object. src must be a CurrencyPair, or the cast throws ClassCastException.
        new CurrencyPairDelta(this, (CurrencyPair)src).applyTo(this);
    }

    @Override
    public CurrencyPair clone() {
        // The read check runs before super.clone copies any state, and the copy is then given
        // locking level 3 like a newly constructed pair.
        checkNonConstPropertyRead();
        CurrencyPairImpl cloned = (CurrencyPairImpl)super.clone();
        // no fields to deep clone
        cloned._setLockingLevel(3);
        return cloned;
    }

    @Override
    public PrimaryKey getPrimaryKey() {
        // Returns the same object as getPK, typed as the generic key.
        return getPK();
    }

    /**
     * Delta with this object on the left and rhs on the right. The boolean overload maps its flag
     * to one of two fixed option values, and rhs must be a CurrencyPair.
     */
    public BusinessObjectDelta deltaTo(BusinessObject rhs) {
        return new CurrencyPairDelta(this, (CurrencyPair)rhs);
    }

    public BusinessObjectDelta deltaTo(BusinessObject rhs, long options) {
        return new CurrencyPairDelta(this, (CurrencyPair)rhs, options);
    }

    public BusinessObjectDelta deltaTo(BusinessObject rhs, boolean applyable) {
        // A true applyable passes -1L as the options and a false one passes -8L.
        return new CurrencyPairDelta(this, (CurrencyPair)rhs, applyable ? -1L : -8L);
    }

    /**
     * Mirror of deltaTo with this object on the right side, so deltaFrom(x) describes the change
     * from x to this object.
     */
    public BusinessObjectDelta deltaFrom(BusinessObject lhs) {
        return new CurrencyPairDelta((CurrencyPair)lhs, this);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject lhs, long options) {
        return new CurrencyPairDelta((CurrencyPair)lhs, this, options);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject lhs, boolean applyable) {
        return new CurrencyPairDelta((CurrencyPair)lhs, this, applyable ? -1L : -8L);
    }

    public CurrencyPairPK getPK() {
        return _pk;
    }

    public void setPK(CurrencyPairPK newPK) {
        checkConstPropertyWrite();  // PK is always const
        // The token from the before-event goes to the after-event in finally, so once the
        // before-event has returned, listeners get the matching after-event even if the assignment
        // step throws.
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _pk = newPK;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    public Currency getBaseCurrency() {
        return _baseCurrency;
    }

    public void setBaseCurrency(Currency newBaseCurrency) {
        // The currencies use the same const write check as the key, while every field from
        // daysToSpot onward uses the non-const check.
        checkConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _baseCurrency = newBaseCurrency;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    public Currency getCounterCurrency() {
        return _counterCurrency;
    }

    public void setCounterCurrency(Currency newCounterCurrency) {
        checkConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _counterCurrency = newCounterCurrency;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the number of days to spot for this ccypair.
    */
    public int getDaysToSpot() {
        // Getters of the non-const fields run a read check before returning; the key and currency
        // getters return without one.
        checkNonConstPropertyRead();
        return _daysToSpot;
    }

    /**
    * the number of days to spot for this ccypair.
    */
    public void setDaysToSpot(int newDaysToSpot) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _daysToSpot = newDaysToSpot;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the display precision of spot rates in customary [counter/base] units.
    */
    public int getSpotDisplayPrecision() {
        checkNonConstPropertyRead();
        return _spotDisplayPrecision;
    }

    /**
    * the display precision of spot rates in customary [counter/base] units.
    */
    public void setSpotDisplayPrecision(int newSpotDisplayPrecision) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _spotDisplayPrecision = newSpotDisplayPrecision;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the minimum price movement.
    */
    public DecimalValue getOnePip() {
        checkNonConstPropertyRead();
        return _onePip;
    }

    /**
    * the minimum price movement.
    * joins units of [counter/base] when both currencies are set.
    */
    public void setOnePip(DecimalValue newOnePip) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            // If either currency is still null, the value is stored as given. Otherwise, for a
            // EUR/USD pair and a pip of 0.0001, for example, the stored value carries the USD^1
            // EUR^-1 units from getCustomaryRateUnits.
            if ((getBaseCurrency() != null) && (getCounterCurrency() != null)) {
                newOnePip = newOnePip.joinUnits(getCustomaryRateUnits());
            }
            _onePip = newOnePip;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the scaling applied to forward points.
    */
    public int getForwardPointScaling() {
        checkNonConstPropertyRead();
        return _forwardPointScaling;
    }

    /**
    * the scaling applied to forward points.
    */
    public void setForwardPointScaling(int newForwardPointScaling) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _forwardPointScaling = newForwardPointScaling;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the display precision of rates in inverted [base/counter] units.
    */
    public int getInvertedDisplayPrecision() {
        checkNonConstPropertyRead();
        return _invertedDisplayPrecision;
    }

    /**
    * the display precision of rates in inverted [base/counter] units.
    */
    public void setInvertedDisplayPrecision(int newInvertedDisplayPrecision) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _invertedDisplayPrecision = newInvertedDisplayPrecision;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * map of RoomPKSets by Room name.
    */
    public ImmutableHashMap<String, RoomPKSet> getRoomByName() {
        checkNonConstPropertyRead();
        return _roomByName;
    }

    /**
    * map of RoomPKSets by Room name.
    */
    public void setRoomByName(ImmutableHashMap<String, RoomPKSet> newRoomByName) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _roomByName = newRoomByName;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the valuation rate for this ccypair.
    */
    public DecimalValue getValuationPrice() {
        checkNonConstPropertyRead();
        return _valuationPrice;
    }

    /**
    * the valuation rate for this ccypair.
    * joins units of [counter/base] when both currencies are set.
    */
    public void setValuationPrice(DecimalValue newValuationPrice) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            // The same unit rule as onePip: units are joined only once both currencies are set, so
            // the constructor and readExternal set the currencies first.
            if ((getBaseCurrency() != null) && (getCounterCurrency() != null)) {
                newValuationPrice = newValuationPrice.joinUnits(getCustomaryRateUnits());
            }
            _valuationPrice = newValuationPrice;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the soft limit ratio, within [0..1].
    */
    public DecimalValue getSoftLimitRatio() {
        checkNonConstPropertyRead();
        return _softLimitRatio;
    }

    /**
    * the soft limit ratio, within [0..1].
    * @throws IllegalArgumentException if the value is not within [0..1].
    * joins dimensionless units.
    */
    public void setSoftLimitRatio(DecimalValue newSoftLimitRatio) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            // Rejects values below zero or above one, so 0 and 1 themselves pass; 0.8 is stored
            // and 1.5 throws. The throw happens inside try, so the after-change event still fires
            // although nothing changed.
            if ((newSoftLimitRatio.signum() < 0) || (newSoftLimitRatio.compareTo(DecimalValue.ONE) > 0)) {
                throw new IllegalArgumentException("softLimitRatio must be between 0 and 1"+", newSoftLimitRatio was "+(newSoftLimitRatio));
            }
            // Stored tagged with Units.IDENTITY, the same dimensionless units that
            // MAX_VALUATION_RATE uses.
            _softLimitRatio = newSoftLimitRatio.joinUnits(Units.IDENTITY);
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the distance from the market, in pips, for off-market warnings.
    */
    public int getOffMarketWarningPips() {
        checkNonConstPropertyRead();
        return _offMarketWarningPips;
    }

    /**
    * the distance from the market, in pips, for off-market warnings.
    */
    public void setOffMarketWarningPips(int newOffMarketWarningPips) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _offMarketWarningPips = newOffMarketWarningPips;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * the data relevant to displaying the ccypair in price viewers.
    */
    public ViewerData getViewerData() {
        checkNonConstPropertyRead();
        return _viewerData;
    }

    /**
    * the data relevant to displaying the ccypair in price viewers.
    */
    public void setViewerData(ViewerData newViewerData) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            _viewerData = newViewerData;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * never null; a null argument to the setter is stored as empty.
    */
    public ImmutableProperties getSuperProperties() {
        checkNonConstPropertyRead();
        return _superProperties;
    }

    /**
    * a null argument is stored as empty.
    */
    public void setSuperProperties(ImmutableProperties newSuperProperties) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            if (newSuperProperties == null) {  // coerce irrelevant distinctions.
                newSuperProperties = ImmutableProperties.EMPTY;
            }
            _superProperties = newSuperProperties;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    /**
    * never null; a null argument to the setter is stored as empty.
    */
    public ImmutableProperties getBusinessProperties() {
        checkNonConstPropertyRead();
        return _businessProperties;
    }

    /**
    * a null argument is stored as empty.
    */
    public void setBusinessProperties(ImmutableProperties newBusinessProperties) {
        checkNonConstPropertyWrite();
        final Object _token = fireBusinessObjectBeforeTransientChange();
        try {
            if (newBusinessProperties == null) {  // coerce irrelevant distinctions.
                newBusinessProperties = ImmutableProperties.EMPTY;
            }
            _businessProperties = newBusinessProperties;
        } finally {
            fireBusinessObjectAfterTransientChange(_token);
        }
    }

    // ----- Externalizable implementation.

    public void readExternal(ObjectInput input) throws ClassNotFoundException, IOException {
        _hash = 0; // reset the cached hash before reloading fields.

        // deserialize fields, in declaration order, using our IOUtil methods:
        setPK((CurrencyPairPK)IOUtil.readObject(input));
        // Fields are read in the order writeExternal writes them. The currencies come before
        // onePip and valuationPrice, so those setters rejoin units on reload, and a stored
        // softLimitRatio outside [0..1] makes this method throw IllegalArgumentException.
        setBaseCurrency((Currency)IOUtil.readObject(input));
        setCounterCurrency((Currency)IOUtil.readObject(input));
        // The int fields use IOUtil's packed int reads to match the writePackedInt calls in
        // writeExternal; swapping either side to plain ints would shift every later field.
        setDaysToSpot(IOUtil.readPackedInt(input));
        setSpotDisplayPrecision(IOUtil.readPackedInt(input));
        setOnePip((DecimalValue)IOUtil.readObject(input));
        setForwardPointScaling(IOUtil.readPackedInt(input));
        setInvertedDisplayPrecision(IOUtil.readPackedInt(input));
        setRoomByName((ImmutableHashMap<String, RoomPKSet>)IOUtil.readObject(input));
        setValuationPrice((DecimalValue)IOUtil.readObject(input));
        setSoftLimitRatio((DecimalValue)IOUtil.readObject(input));
        setOffMarketWarningPips(IOUtil.readPackedInt(input));
        setViewerData((ViewerData)IOUtil.readObject(input));
        setSuperProperties((ImmutableProperties)IOUtil.readObject(input));
        setBusinessProperties((ImmutableProperties)IOUtil.readObject(input));

        // Deserialized objects end at locking level 1, while constructed and cloned ones end at 3;
        // the level is set only after all the setters above have run.
        _setLockingLevel(1);
    }

    /**
     * The cached hash is not written, which is why readExternal clears it first. Any field added
     * or reordered here needs the same change in readExternal.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // serialize fields, in declaration order, using our IOUtil methods:
        IOUtil.writeObject(output, _pk);
        IOUtil.writeObject(output, _baseCurrency);
        IOUtil.writeObject(output, _counterCurrency);
        IOUtil.writePackedInt(output, _daysToSpot);
        IOUtil.writePackedInt(output, _spotDisplayPrecision);
        IOUtil.writeObject(output, _onePip);
        IOUtil.writePackedInt(output, _forwardPointScaling);
        IOUtil.writePackedInt(output, _invertedDisplayPrecision);
        IOUtil.writeObject(output, _roomByName);
        IOUtil.writeObject(output, _valuationPrice);
        IOUtil.writeObject(output, _softLimitRatio);
        IOUtil.writePackedInt(output, _offMarketWarningPips);
        IOUtil.writeObject(output, _viewerData);
        IOUtil.writeObject(output, _superProperties);
        IOUtil.writeObject(output, _businessProperties);
    }

    // ----- Packable implementation.

    /** Singleton Packer utility for this Packable type. */
    public static final P PACKER = new P();

    /**
     * Every instance returns the one shared stateless packer.
     */
    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Adapter from the Packer interface to the static packed reader and writer of this class. The
     * write side casts its argument, so anything other than a CurrencyPairImpl or null throws
     * ClassCastException.
     */
    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource source) throws IOException, ClassNotFoundException {
            return _readPackedImpl(source);
        }

        public void writePacked(PackedDataSink sink, Object src) throws IOException {
            _writePackedImpl(sink, (CurrencyPairImpl)src);
        }
    }

    /**
     * Packs roomByName as a map whose keys use StringPacker and whose values use RoomPKSet.PACKER.
     */
    private static final Packer COMPOUND_PACKER_1 = // roomByName
            new ImmutableHashMapPacker(StringPacker.INSTANCE, false, RoomPKSet.PACKER, false);

    /**
     * Neither field is written by writeExternal or the packed writer. Each is built on first use
     * from the currencies current at that time and is then reused.
     */
    private transient Units _customaryRateUnits;    // customary quotation units in counter/base
    private transient Units _invertedRateUnits;     // inverted quotation units in base/counter

    /*package*/ static CurrencyPairImpl _readPackedImpl(PackedDataSource source)
            throws IOException, ClassNotFoundException {
        // Reads the leading int written by _writePackedImpl. The null marker gives null,
        // PACKED_FORM_VERSION gives a filled object, and any other value throws
        // StreamCorruptedException with both numbers in the message.
        int version = source.readInt();
        if (version == 1010041948) {
            return null;
        } else if (version == PACKED_FORM_VERSION) {
            // Fields are assigned directly rather than through setters, so no write checks, change
            // events, unit joining, ratio check or null-to-empty coercion happen; values are kept
            // as the packers return them.
            CurrencyPairImpl e = new CurrencyPairImpl();
            e._pk = (CurrencyPairPK)CurrencyPairPK.PACKER.readPacked(source);
            e._baseCurrency = (Currency)Currency.PACKER.readPacked(source);
            e._counterCurrency = (Currency)Currency.PACKER.readPacked(source);
            e._daysToSpot = source.readInt();
            e._spotDisplayPrecision = source.readInt();
            e._onePip = (DecimalValue)DecimalValue.PACKER.readPacked(source);
            e._forwardPointScaling = source.readInt();
            e._invertedDisplayPrecision = source.readInt();
            e._roomByName = (ImmutableHashMap<String, RoomPKSet>)COMPOUND_PACKER_1.readPacked(source);
            e._valuationPrice = (DecimalValue)DecimalValue.PACKER.readPacked(source);
            e._softLimitRatio = (DecimalValue)DecimalValue.PACKER.readPacked(source);
            e._offMarketWarningPips = source.readInt();
            e._viewerData = (ViewerData)ViewerData.PACKER.readPacked(source);
            e._superProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(source);
            e._businessProperties = (ImmutableProperties)ImmutableProperties.PACKER.readPacked(source);
            // The cached hash is restored rather than recomputed. It is 0 when the writing object
            // had never computed its hash, and in that case hashCode computes it lazily on this
            // side.
            e._hash = source.readInt();
            e._setLockingLevel(1);
            return e;
        }
        throw new StreamCorruptedException("expected version "+(PACKED_FORM_VERSION)+" got "+(version));
    }

    /*package*/ static void _writePackedImpl(PackedDataSink sink, CurrencyPairImpl src)
            throws IOException {
        // A null src is packed as the marker alone, with no field data after it, which
        // _readPackedImpl turns back into null.
        if (src == null) {
            sink.writeInt(1010041948);  // null marker
            return;
        }
        sink.writeInt(PACKED_FORM_VERSION);
        // serialize fields, in declaration order, using packers.
        CurrencyPairPK.PACKER.writePacked(sink, src._pk);
        Currency.PACKER.writePacked(sink, src._baseCurrency);
        Currency.PACKER.writePacked(sink, src._counterCurrency);
        // Int fields are written with writeInt to match the readInt calls in _readPackedImpl, not
        // the packed ints that writeExternal uses.
        sink.writeInt(src._daysToSpot);
        sink.writeInt(src._spotDisplayPrecision);
        DecimalValue.PACKER.writePacked(sink, src._onePip);
        sink.writeInt(src._forwardPointScaling);
        sink.writeInt(src._invertedDisplayPrecision);
        COMPOUND_PACKER_1.writePacked(sink, src._roomByName);
        DecimalValue.PACKER.writePacked(sink, src._valuationPrice);
        DecimalValue.PACKER.writePacked(sink, src._softLimitRatio);
        sink.writeInt(src._offMarketWarningPips);
        ViewerData.PACKER.writePacked(sink, src._viewerData);
        ImmutableProperties.PACKER.writePacked(sink, src._superProperties);
        ImmutableProperties.PACKER.writePacked(sink, src._businessProperties);
        // This writes the raw field, not hashCode(), so a hash that was never computed goes out as
        // 0.
        sink.writeInt(src._hash);	// the cached hash is packed so it need not be recomputed
    }

    // ----- Object state methods

    public boolean equals(Object rhs) {
        // The same reference is equal without computing any hash.
        if (rhs == this) {
            return true;
        }
        if (rhs == null) {
            return false;
        }
        // the cached hash gives a cheap early rejection.
        if (hashCode() != rhs.hashCode()) {
            return false;
        }
        // Equal hashes do not prove equality, so the full field comparison follows. Any
        // CurrencyPair implementation can compare equal here, not only this class.
        return equalsImpl(rhs);
    }

    private boolean equalsImpl(Object rhs) {
        // The comparison goes through the getters on both sides, so the non-const getters run
        // their read checks on both objects.
        if (!(rhs instanceof CurrencyPair)) {
            return false;
        }
        CurrencyPair _rhs = (CurrencyPair)rhs;
        // Each reference field matches when both sides are the same object, both are null, or both
        // are non-null and equal, and int fields compare with ==. The first mismatch returns
        // false, in declaration order.
        CurrencyPair _lhs = this;

        // field by field comparison, with == shortcuts.
        boolean t1 = ((_lhs.getPK() == _rhs.getPK()) || ((_lhs.getPK() != null) &&
            (_rhs.getPK() != null) && _lhs.getPK().equals(_rhs.getPK())));
        if (!t1) {
            return false;
        }
        boolean t2 = ((_lhs.getBaseCurrency() == _rhs.getBaseCurrency()) || ((_lhs.getBaseCurrency() != null) &&
            (_rhs.getBaseCurrency() != null) && _lhs.getBaseCurrency().equals(_rhs.getBaseCurrency())));
        if (!t2) {
            return false;
        }
        boolean t3 = ((_lhs.getCounterCurrency() == _rhs.getCounterCurrency()) || ((_lhs.getCounterCurrency() != null) &&
            (_rhs.getCounterCurrency() != null) && _lhs.getCounterCurrency().equals(_rhs.getCounterCurrency())));
        if (!t3) {
            return false;
        }
        boolean t4 = (_lhs.getDaysToSpot() == _rhs.getDaysToSpot());
        if (!t4) {
            return false;
        }
        boolean t5 = (_lhs.getSpotDisplayPrecision() == _rhs.getSpotDisplayPrecision());
        if (!t5) {
            return false;
        }
        boolean t6 = ((_lhs.getOnePip() == _rhs.getOnePip()) || ((_lhs.getOnePip() != null) &&
            (_rhs.getOnePip() != null) && _lhs.getOnePip().equals(_rhs.getOnePip())));
        if (!t6) {
            return false;
        }
        boolean t7 = (_lhs.getForwardPointScaling() == _rhs.getForwardPointScaling());
        if (!t7) {
            return false;
        }
        boolean t8 = (_lhs.getInvertedDisplayPrecision() == _rhs.getInvertedDisplayPrecision());
        if (!t8) {
            return false;
        }
        boolean t9 = ((_lhs.getRoomByName() == _rhs.getRoomByName()) || ((_lhs.getRoomByName() != null) &&
            (_rhs.getRoomByName() != null) && _lhs.getRoomByName().equals(_rhs.getRoomByName())));
        if (!t9) {
            return false;
        }
        boolean t10 = ((_lhs.getValuationPrice() == _rhs.getValuationPrice()) || ((_lhs.getValuationPrice() != null) &&
            (_rhs.getValuationPrice() != null) && _lhs.getValuationPrice().equals(_rhs.getValuationPrice())));
        if (!t10) {
            return false;
        }
        boolean t11 = ((_lhs.getSoftLimitRatio() == _rhs.getSoftLimitRatio()) || ((_lhs.getSoftLimitRatio() != null) &&
            (_rhs.getSoftLimitRatio() != null) && _lhs.getSoftLimitRatio().equals(_rhs.getSoftLimitRatio())));
        if (!t11) {
            return false;
        }
        boolean t12 = (_lhs.getOffMarketWarningPips() == _rhs.getOffMarketWarningPips());
        if (!t12) {
            return false;
        }
        boolean t13 = ((_lhs.getViewerData() == _rhs.getViewerData()) || ((_lhs.getViewerData() != null) &&
            (_rhs.getViewerData() != null) && _lhs.getViewerData().equals(_rhs.getViewerData())));
        if (!t13) {
            return false;
        }
        boolean t14 = ((_lhs.getSuperProperties() == _rhs.getSuperProperties()) || ((_lhs.getSuperProperties() != null) &&
            (_rhs.getSuperProperties() != null) && _lhs.getSuperProperties().equals(_rhs.getSuperProperties())));
        if (!t14) {
            return false;
        }
        boolean t15 = ((_lhs.getBusinessProperties() == _rhs.getBusinessProperties()) || ((_lhs.getBusinessProperties() != null) &&
            (_rhs.getBusinessProperties() != null) && _lhs.getBusinessProperties().equals(_rhs.getBusinessProperties())));
        if (!t15) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // 0 marks a hash not yet computed; this works because hashCodeImpl never returns 0.
        if (_hash == 0) {  // cached already?
            _hash = hashCodeImpl();
        }
        return _hash;
    }

    private int hashCodeImpl() {
        // Starts at 130 and, for each field in declaration order, multiplies by 29 and then XORs
        // in that field's hash in 64-bit arithmetic, using 0 for null and the value itself for
        // ints. A null key, for example, gives 130 × 29 = 3770 after the first step.
        long hash = 130L;

        hash = hash * 29L ^ (getPK() == null ? 0 : getPK().hashCode());
        hash = hash * 29L ^ (getBaseCurrency() == null ? 0 : getBaseCurrency().hashCode());
        hash = hash * 29L ^ (getCounterCurrency() == null ? 0 : getCounterCurrency().hashCode());
        hash = hash * 29L ^ getDaysToSpot();
        hash = hash * 29L ^ getSpotDisplayPrecision();
        hash = hash * 29L ^ (getOnePip() == null ? 0 : getOnePip().hashCode());
        hash = hash * 29L ^ getForwardPointScaling();
        hash = hash * 29L ^ getInvertedDisplayPrecision();
        hash = hash * 29L ^ (getRoomByName() == null ? 0 : getRoomByName().hashCode());
        hash = hash * 29L ^ (getValuationPrice() == null ? 0 : getValuationPrice().hashCode());
        hash = hash * 29L ^ (getSoftLimitRatio() == null ? 0 : getSoftLimitRatio().hashCode());
        hash = hash * 29L ^ getOffMarketWarningPips();
        hash = hash * 29L ^ (getViewerData() == null ? 0 : getViewerData().hashCode());
        hash = hash * 29L ^ (getSuperProperties() == null ? 0 : getSuperProperties().hashCode());
        hash = hash * 29L ^ (getBusinessProperties() == null ? 0 : getBusinessProperties().hashCode());

        // 0 means "not cached", so it is never returned
        int ret = (((int)(hash >>> 32)) ^ (int) hash);
        return (ret == 0) ? 130 : ret;
    }

    public String toString() {
        return XMLUtil.getXMLFragment(this);
    }

    // ----- DOMCustomRecreatable implementation.

    public String defaultElementName() {
        return "CurrencyPair";
    }

    public void encodeToElement(DOMEncoder encoder, Element element) {
        // Encoded as a Java bean; decodeFromElement passes this class to decodeAsJavaBean, which
        // is what the no-arg constructor serves.
        encoder.encodeAsJavaBean(element, this);
    }

    public static Object decodeFromElement(DOMDecoder decoder, Element element) {
        return decoder.decodeAsJavaBean(element, CurrencyPairImpl.class);
    }

    // ----- Interface implementation.

    //! - see CurrencyPair
    public Units getCustomaryRateUnits() {
        // Built once as counter^1 × base^-1, for example USD^1 EUR^-1 for a EUR/USD pair, and kept
        // afterwards; onePip, valuationPrice and getMinDisplayPrecision all depend on it.
        if (_customaryRateUnits == null) {
            _customaryRateUnits = Units.get(getCounterCurrency(), 1, getBaseCurrency(), -1);
        }
        return _customaryRateUnits;
    }

    //! - see CurrencyPair
    public Units getInvertedRateUnits() {
        if (_invertedRateUnits == null) {
            // The reverse of the customary units, base^1 × counter^-1, such as EUR^1 USD^-1 for
            // EUR/USD, and also built once.
            _invertedRateUnits = Units.get(getBaseCurrency(), 1, getCounterCurrency(), -1);
        }
        return _invertedRateUnits;
    }
    
    //! - see CurrencyPair
    public int getForwardDisplayPrecision() {
        // Two more digits than spot, capped at 9: a spot precision of 4 gives 6, and 8 gives
        // min(9, 10) = 9.
        return Math.min(9, 2 + getSpotDisplayPrecision());
    }

    //! - see CurrencyPair
    public int getMinDisplayPrecision(DecimalValue quote) {
        // Treats the quote as a spot quote.
        return getMinDisplayPrecision(quote, false /*isForward*/);
    }

    //! - see CurrencyPair
    public int getMinDisplayPrecision(DecimalValue quote, boolean isForward) {
        // Chooses by the quote's units. Customary [counter/base] units give spot precision, or
        // forward precision when isForward is set; inverted [base/counter] units give
        // invertedDisplayPrecision whatever isForward is; null or any other units give 0. With
        // spot precision 4, for example, a forward quote in customary units gives 6.
        Units units = quote.getUnits();
        if ((units != null) && units.equals(getCustomaryRateUnits())) {
            return isForward ? getForwardDisplayPrecision() : getSpotDisplayPrecision();
        }
        if ((units != null) && units.equals(getInvertedRateUnits())) {
            return getInvertedDisplayPrecision();
        }
        return 0;
    }

    //! - see CurrencyPair
    public DecimalValue getPreviousDayValuationRate() {
        // Returns the current valuation price; this class keeps no separate previous-day value.
        return this.getValuationPrice();
    }

    public static final DecimalValue MAX_VALUATION_RATE = new DecimalValue(50000000L, Units.IDENTITY); // 5e7

    @Override
    public String getSummary() {
        // Formats with the class-wide summary format built in the static block below.
        return format(summaryFmt);
    }

    public String format(Format fmt) {
        // The argument order fixes the placeholders the format can use: 0 is the key's lock order
        // minor or -1 without a key; 1–3 are the base currency's name, long name and country; 4–6
        // are the same for the counter currency; 7 is the room count or 0 for a null map; 8 and 9
        // are the valuation price as text and as a double; and 10 is the soft limit ratio as a
        // double. Both currencies, the valuation price and the ratio must be non-null here.
        Object[] args = new Object[] {
            (getPK() == null) ? -1 : getPK().getLockOrderMinor(),
            getBaseCurrency().getName(),
            getBaseCurrency().getLongName(),
            getBaseCurrency().getCountryName(),
            getCounterCurrency().getName(),
            getCounterCurrency().getLongName(),
            getCounterCurrency().getCountryName(),
            (getRoomByName() == null) ? 0 : getRoomByName().size(),
            getValuationPrice().toString(),
            getValuationPrice().doubleValue(),
            getSoftLimitRatio().doubleValue()
        };
        // Immutable formats are called without locking, and any other Format is locked on itself
        // for the call.
        if (fmt instanceof Immutable) {
            return fmt.format(args);
        } else {
            // mutable formats are not thread-safe
            synchronized (fmt) {
                return fmt.format(args);
            }
        }
    }

    // falls back to a placeholder format if the resource is missing or invalid
    static {
        FastMessageFormat fmt = null;
        try {
            // Only a RuntimeException from the bundle lookup or the pattern parse is caught; it is
            // printed, and a fixed text naming the resource key takes its place, so a bad resource
            // does not stop the class from loading.
            fmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT));
        } catch (RuntimeException toNotDie) {
            toNotDie.printStackTrace();
            fmt = new FastMessageFormat("resource '"+(Res.SUMMARY_FMT)+"' invalid");
        }
        summaryFmt = fmt;
    }

    /**
     * Assigned once by the static block above and shared by every getSummary call.
     */
    private static final FastMessageFormat summaryFmt;
}
