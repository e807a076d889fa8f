/*
 * Holds the primary key, day and currency of a holiday business object, and sends each public
 * setter through a const-write check and before/after transient-change notifications. Change
 * tracking goes to HolidayDelta: deltaTo and deltaFrom build deltas over selected properties, and
 * copyFrom builds one and applies it back onto this object. Instances serialize three ways:
 * Externalizable, a versioned packed form that also carries the cached hash, and DOM bean
 * encoding. equals compares hash codes before properties, so the cached hash must always match the
 * current field values.
 */
package com.tallero.holiday;

import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.text.FastMessageFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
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

public class HolidayImpl extends AbstractBusinessObject
implements Holiday, Externalizable, Packable, DOMCustomRecreatable {

    private static final long serialVersionUID = SerialVersionHelper.getUID( HolidayImpl.class ) ^ 0L;
    /**
     * Written first in the packed form. Its bitwise complement marks a null reference, and any
     * other value read back raises StreamCorruptedException.
     */
    static final int PACKED_FORM_VERSION = 1501478431;

    private HolidayPK _pk;
    private Day _day;
    private Currency _currency;

    /**
     * Constructor.
     */
    public HolidayImpl() {}
    
    /**
     * Constructor.
     */
    public HolidayImpl(final HolidayPK PK, final Day day, final Currency currency)
    {
        // The setters run before locking level 3 is applied, so their const-property checks see
        // the object's starting level. Moving the _setLockingLevel call above them would change
        // what those checks see.
        setPK(PK);
        setDay(day);
        setCurrency(currency);

        _setLockingLevel( 3 );
    }

    /**
     * Constructor.
     */
    HolidayImpl(final HolidayPK PK, final Day day, final Currency currency,
            int hash)
    {
        // Assigns fields directly, with no const checks or notifications, and adopts the given
        // hash. The caller must pass the value hashCodeImpl would give for these fields, or 0 so
        // hashCode computes it lazily; otherwise equals, which compares hashes first, gives wrong
        // answers.
        this._pk = PK;
        this._day = day;
        this._currency = currency;

        _hash = hash;
    }

    public void copyFrom(final BusinessObject subject) {
        // The delta holds the subject's value for each property that differs, so only those
        // setters run on this object. When subject is this same object, the delta is empty and
        // nothing changes.
        new HolidayDelta( this, (Holiday) subject ).applyTo( this );
    }
    
    @Override
    public Holiday clone() {
        // The clone is put at locking level 3 whatever level this object has.
        final HolidayImpl cl = (HolidayImpl) super.clone();
        cl._setLockingLevel( 3 );
        return cl;
    }

    public PrimaryKey getPrimaryKey() {
        return getPK();
    }
    
    public BusinessObjectDelta deltaTo(BusinessObject to) {
        return new HolidayDelta(this, (Holiday) to);
    }

    public BusinessObjectDelta deltaTo(BusinessObject to, long selected) {
        return new HolidayDelta(this, (Holiday) to, selected);
    }

    public BusinessObjectDelta deltaTo(BusinessObject to, boolean constOnly) {
        // -1L selects every property. -8L equals ~7L, the complement of
        // HolidayDelta.CONST_PROPERTIES, so false selects only non-const properties. All three
        // properties are const, so that delta is always empty.
        return new HolidayDelta(this, (Holiday) to, 
                (constOnly ? -1L : -8L));
    }

    public BusinessObjectDelta deltaFrom(BusinessObject from) {
        return new HolidayDelta((Holiday) from, this);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject from, long selected) {
        return new HolidayDelta((Holiday) from, this, selected);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject from, boolean constOnly) {
        return new HolidayDelta((Holiday) from, this, 
                (constOnly ? -1L : -8L));
    }

    /** Get the property 'PK'. */
    public HolidayPK getPK() {
        return this._pk;
    }
    /** Set the property 'PK'. */
    public void setPK(HolidayPK PK) {
        // The const check comes first, so a rejected write fires no notification. The finally
        // block pairs the state returned by the before-callback with the after-callback.
        checkConstPropertyWrite();
        final Object state = fireBusinessObjectBeforeTransientChange();
        try {
            this._pk = PK;
        } finally {
            fireBusinessObjectAfterTransientChange( state );
        }
    }
    
    /** Get the property 'day'. */
    public Day getDay() {
        return this._day;
    }
    /** Set the property 'day'. */
    public void setDay(Day day) {
        checkConstPropertyWrite();
        final Object state = fireBusinessObjectBeforeTransientChange();
        try {
            this._day = day;
        } finally {
            fireBusinessObjectAfterTransientChange( state );
        }
    }
    
    /** Get the property 'currency'. */
    public Currency getCurrency() {
        return this._currency;
    }
    /** Set the property 'currency'. */
    public void setCurrency(Currency currency) {
        checkConstPropertyWrite();
        final Object state = fireBusinessObjectBeforeTransientChange();
        try {
            this._currency = currency;
        } finally {
            fireBusinessObjectAfterTransientChange( state );
        }
    }
    
    //  Externalizable implementation ===========================
    
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        
        // Reads in the order writeExternal writes: PK, day, currency. Because it goes through the
        // setters, each value passes the const check and fires notifications, and locking level 1
        // is set only after all three.
        _hash = 0;  // invalidate the cache
        setPK((HolidayPK) IOUtil.readObject( in ));
        setDay((Day) IOUtil.readObject( in ));
        setCurrency((Currency) IOUtil.readObject( in ));
                
        _setLockingLevel( 1 );
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The hash is not written, which is why readExternal clears it so it is recomputed on
        // first use.
        IOUtil.writeObject( out, _pk );
        IOUtil.writeObject( out, _day );
        IOUtil.writeObject( out, _currency );
    }

    //  Packable implementation =================================
    
    public static final P PACKER = new P();
    
    public Packer getPacker() { return PACKER; }
    
    public static class P extends AbstractPacker {
        
        @Override
        public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException {
            return _readPackedImpl(in);
        }
        
        @Override
        public void writePacked(PackedDataSink out, Object obj) throws IOException {
            _writePackedImpl(out, (HolidayImpl) obj);
        }
        
    }

    static HolidayImpl _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
        final int version = in.readInt();
        // the complement of the version marks a null reference
        if (version == ~PACKED_FORM_VERSION) return null;
        if (version != PACKED_FORM_VERSION) {
            throw new StreamCorruptedException("expected version "
                    + PACKED_FORM_VERSION + " got " + version);
        }
        
        final HolidayImpl obj = new HolidayImpl();
        // Fields are assigned directly, bypassing the setters. The hash read after them is adopted
        // as-is, so hashCode returns it without recomputing unless it is 0.
        obj._pk = (HolidayPK) HolidayPK.PACKER.readPacked( in );
        obj._day = (Day) Day.PACKER.readPacked( in );
        obj._currency = (Currency) Currency.PACKER.readPacked( in );
        obj._hash = in.readInt();

        obj._setLockingLevel( 1 );

        return obj;
    }
    
    static void _writePackedImpl(PackedDataSink out, HolidayImpl obj) throws IOException {
        if (obj == null) {
            out.writeInt( ~PACKED_FORM_VERSION );
            return;
        }
        out.writeInt( PACKED_FORM_VERSION );
        
        // The order must match _readPackedImpl: PK, day, currency, then the cached hash.
        HolidayPK.PACKER.writePacked(out, obj._pk);
        Day.PACKER.writePacked(out, obj._day);
        Currency.PACKER.writePacked(out, obj._currency);
        out.writeInt( obj._hash );
    }
    
    //  Object overrides ========================================
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        // Comparing hash codes first is a cheap way to reject unequal objects. It is valid only if
        // the other Holiday's hashCode agrees with hashCodeImpl for equal property values.
        return obj != null && hashCode() == obj.hashCode() && equalsImpl(obj);
    }
    
    private boolean equalsImpl(final Object obj) {
        if (!(obj instanceof Holiday)) return false;
        final Holiday r = (Holiday) obj;
        final Holiday l = this;
        HolidayPK lPK;
        HolidayPK rPK;
        Day lDay;
        Day rDay;
        Currency lCurrency;
        Currency rCurrency;
        
        // Each pair counts as equal when both hold the same reference, or both are non-null and
        // equals agrees. A null against a non-null value is unequal.
        return ((lPK = l.getPK()) == (rPK = r.getPK())
                    || lPK != null && rPK != null && lPK.equals(rPK)) &&
                ((lDay = l.getDay()) == (rDay = r.getDay())
                    || lDay != null && rDay != null && lDay.equals(rDay)) &&
                ((lCurrency = l.getCurrency()) == (rCurrency = r.getCurrency())
                    || lCurrency != null && rCurrency != null && lCurrency.equals(rCurrency));
    }
    
    @Override
    public int hashCode() {
        // 0 means not yet computed. hashCodeImpl maps a result of 0 to 230, so a computed hash is
        // never taken for a missing one.
        if (_hash == 0) {
            _hash = hashCodeImpl();
        }
        return _hash;
    }
    
    /**
     * Computes the hash code from all properties.
     */
    private int hashCodeImpl() {
        // The hash is built in a long by XOR-then-multiply, then the high and low 32 bits are
        // folded together. With all three properties null: 230×29 = 6670, then 193430, then
        // 5609470; the high word is 0, so the hash is 5609470.
        long t = 230L * 29;
        t ^= getPK() == null ? 0 : getPK().hashCode();
        t *= 29;
        t ^= getDay() == null ? 0 : getDay().hashCode();
        t *= 29;
        t ^= getCurrency() == null ? 0 : getCurrency().hashCode();
        final int hash = (int)t ^ (int)(t >>> 32);
        return hash == 0 ? 230 : hash;
    }
    
    @Override
    public String toString() {
        return XMLUtil.getXMLFragment( this );
    }
    
    // DOMCustomRecreatable implementation =============================

    public String defaultElementName() {
        return "Holiday";
    }
    
    public void encodeToElement(DOMEncoder enc, Element out) {
        enc.encodeAsJavaBean( out, this );
    }

    /**
     * Create an instance from the DOM element definition.
     * @param in the DOM element containing the properties as sub-document
     * @return an instance constructed from the DOM definition
     */
    public static Object decodeFromElement(DOMDecoder dec, Element in) {
        return dec.decodeAsJavaBean( in, HolidayImpl.class );
    }

    // Summary formatting =================================
    
    private static final FastMessageFormat summaryFmt;
    static {
        FastMessageFormat tmpFmt;
        try {
            // The summary pattern comes from the resource bundle and is formatted in UTC. If the
            // key is missing or the pattern is invalid, a RuntimeException is caught and a literal
            // message naming the key is used, so class initialization still succeeds.
            tmpFmt = new FastMessageFormat(Res.getBundle().getString(Res.SUMMARY_FMT), Day.TZ_UTC);
        } catch (RuntimeException re) {
            re.printStackTrace();
            tmpFmt = new FastMessageFormat("resource '" + Res.SUMMARY_FMT + "' invalid");
        }
        summaryFmt = tmpFmt;
    }

    public String getSummary() {
        return format(summaryFmt);
    }

    /**
     * The parameters are: 0 the PK's lock-order minor value, or -1 when PK is null; 1 the date; 2
     * to 4 the currency's name, long name and country name. Day and currency must be non-null
     * here.
     */
    public String format(Format fmt) {
        final Object param[] = new Object[] {
            getPK() == null ? -1 : getPK().getLockOrderMinor(), getDay().getDate(),
            getCurrency().getName(), getCurrency().getLongName(), 
            getCurrency().getCountryName()};
        
        // immutable formats need no synchronization
        if (fmt instanceof Immutable) 
            return fmt.format( param );
        // Format objects from java.text are not generally safe for concurrent use, so a mutable
        // format is locked while formatting. Formats marked Immutable skip the lock.
        synchronized (fmt) {
            return fmt.format( param );
        }
    }

}
