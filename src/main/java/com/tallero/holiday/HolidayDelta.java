package com.tallero.holiday;

import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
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
 * A delta object for computing and retrieving changed values of a Holiday
 * business object.
 */
public class HolidayDelta
implements BusinessObjectDelta, Externalizable, Packable, DOMCustomRecreatable {
    
    private static final long serialVersionUID = SerialVersionHelper.getUID(HolidayDelta.class);

    /**
     * Written first in every packed form; its bitwise complement stands for a null reference.
     * Changing the value makes earlier packed deltas fail with StreamCorruptedException.
     */
    static final int PACKED_FORM_VERSION = 857229615;

    /**
     * the shared singleton instance representing no-modification change
     */
    public static final HolidayDelta NO_CHANGE = new HolidayDelta();
    
    /** Field ids for property pk. */
    public static final long PK_CHANGED =(1L<<0);
    /** Field ids for property day. */
    public static final long DAY_CHANGED =(1L<<1);
    /** Field ids for property currency. */
    public static final long CURRENCY_CHANGED =(1L<<2);
    /** Field ids for constant properties */
    public static final long CONST_PROPERTIES = (1L<<0) | (1L<<1) | (1L<<2) | 0L;
    /** Field ids for persistent properties */
    public static final long PERSISTENT_PROPERTIES = (1L<<0) | (1L<<1) | (1L<<2) | 0L;
    /** Field ids for all properties */
    public static final long ALL_PROPERTIES = (1L<<0) | (1L<<1) | (1L<<2) | 0L;
     
    /**
     * A value of 0 means the hash has not been computed yet. hashCode never stores 0, so the cache
     * is not recomputed on every call.
     */
    private transient int _hash;

    /** fields that changed */
    long _changed;

    private HolidayPK _pk;
    private Day _day;
    private Currency _currency;
    
    /**
     * Default constructor.
     */
    public HolidayDelta() {}
    
    /**
     * Constructor calculates the changes between the <code>from</code> and <code>to</code>
     * object states for all properties.
     */
    public HolidayDelta(Holiday from, Holiday to) {
        this(from, to, ~0L);
    }
    
    /**
     * Constructor calculates the changes between the <code>from</code> and <code>to</code>
     * object states for the selected properties.
     * @param selected bit mask selecting the properties to use
     */
    public HolidayDelta(Holiday from, Holiday to, long selected) {
        // The same non-null instance on both sides yields an empty delta without comparing any
        // property.
        if (from == to && to != null) {
            return;  // shortcut for 100% overlap
        }

        // Only the three property bits are tested, so any other bits in selected are ignored. For
        // example, ~0L selects all three properties and -8L (~7) selects none.
        long avail = ~( 0L ) & selected;
        HolidayPK lPK;
        HolidayPK rPK;
        // With no from object, every selected property counts as changed and takes to's value.
        // Otherwise a property changes when the references differ and are not equal, and null
        // against non-null counts as a change. to is dereferenced in every case, so it must not be
        // null.
        if ((avail & PK_CHANGED) != 0L && 
                (from==null || (lPK = from.getPK()) != (rPK = to.getPK())
                        && (lPK == null || rPK == null || !lPK.equals(rPK)))) {
            _changed |= PK_CHANGED;
            _pk = to.getPK();
        }
        Day lDay;
        Day rDay;
        if ((avail & DAY_CHANGED) != 0L && 
                (from==null || (lDay = from.getDay()) != (rDay = to.getDay())
                        && (lDay == null || rDay == null || !lDay.equals(rDay)))) {
            _changed |= DAY_CHANGED;
            _day = to.getDay();
        }
        Currency lCurrency;
        Currency rCurrency;
        if ((avail & CURRENCY_CHANGED) != 0L && 
                (from==null || (lCurrency = from.getCurrency()) != (rCurrency = to.getCurrency())
                        && (lCurrency == null || rCurrency == null || !lCurrency.equals(rCurrency)))) {
            _changed |= CURRENCY_CHANGED;
            _currency = to.getCurrency();
        }
    }
    
    /** {@inheritDoc} */
    public boolean isEmpty() {
        return _changed == 0L;
    }
    
    /** {@inheritDoc} */
    public long getChanged() {
        return _changed;
    }

    public boolean isPKChanged() {
        return (_changed & PK_CHANGED) != 0;
    }

    /**
     * Returns the new value of the primary key.
     * @return the new value
     * @throws IllegalStateException if the primary key did not change
     */
    public HolidayPK getNewPK() {
        if ((_changed & PK_CHANGED) == 0)
            throw new IllegalStateException("no new PK value available");
        return _pk;
    }
    
    /**
     * Returns a delta object that contains the same changes as this plus a change
     * to the provided new primary key.
     * @param which the new value to replace the previous change
     * @return the new delta object
     */
    public HolidayDelta withSetPK(HolidayPK which) {
        // Clears any previous PK change before recording the new one. A null which is still
        // recorded as a change.
        final HolidayDelta delta = (HolidayDelta) cloneSubset( ~ ( PK_CHANGED ) );
        delta._changed |= PK_CHANGED;
        delta._pk = which;
        return delta;
    }
    
    public boolean isDayChanged() {
        return (_changed & DAY_CHANGED) != 0;
    }

    /**
     * Returns the new value of the day.
     * @return the new value
     * @throws IllegalStateException if the day did not change
     */
    public Day getNewDay() {
        if ((_changed & DAY_CHANGED) == 0)
            throw new IllegalStateException("no new day value available");
        return _day;
    }
    
    /**
     * Returns a delta object that contains the same changes as this plus a change
     * to the provided new day.
     * @param which the new value to replace the previous change
     * @return the new delta object
     */
    public HolidayDelta withSetDay(Day which) {
        // Clears any previous day change before recording the new one. A null which is still
        // recorded as a change.
        final HolidayDelta delta = (HolidayDelta) cloneSubset( ~ ( DAY_CHANGED ) );
        delta._changed |= DAY_CHANGED;
        delta._day = which;
        return delta;
    }
    
    public boolean isCurrencyChanged() {
        return (_changed & CURRENCY_CHANGED) != 0;
    }

    /**
     * Returns the new value of the currency.
     * @return the new value
     * @throws IllegalStateException if the currency did not change
     */
    public Currency getNewCurrency() {
        if ((_changed & CURRENCY_CHANGED) == 0)
            throw new IllegalStateException("no new currency value available");
        return _currency;
    }
    
    /**
     * Returns a delta object that contains the same changes as this plus a change
     * to the provided new currency.
     * @param which the new value to replace the previous change
     * @return the new delta object
     */
    public HolidayDelta withSetCurrency(Currency which) {
        // Clears any previous currency change before recording the new one. A null which is still
        // recorded as a change.
        final HolidayDelta delta = (HolidayDelta) cloneSubset( ~ ( CURRENCY_CHANGED ) );
        delta._changed |= CURRENCY_CHANGED;
        delta._currency = which;
        return delta;
    }
    
    /** {@inheritDoc} */
    public BusinessObjectDelta join(BusinessObjectDelta other) {
        // other must be a HolidayDelta, otherwise a ClassCastException is thrown. Where both
        // deltas change the same property, other's value wins.
        return join(new HolidayDelta[] { this, (HolidayDelta) other } );
    }
    
    /** {@inheritDoc} */
    public void applyTo(BusinessObject subject) {
        // An empty delta leaves the subject and its interceptor untouched.
        if (_changed == 0)  return;
                
        final Holiday s = (Holiday) subject;
        final BusinessObject.Interceptor interceptor = s._getInterceptor();
        // The interceptor is detached while the setters run and is called once before and once
        // after the whole batch. The finally block reattaches it and sends the after call even
        // when a setter throws.
        s._setInterceptor( null );
        final Object state = interceptor == null ? null : interceptor.businessObjectBeforeTransientChange( s );
        try {
            if ((_changed & PK_CHANGED) != 0) {
                s.setPK( _pk );
            }
            if ((_changed & DAY_CHANGED) != 0) {
                s.setDay( _day );
            }
            if ((_changed & CURRENCY_CHANGED) != 0) {
                s.setCurrency( _currency );
            }
        } finally {
            if (interceptor != null) {
                s._setInterceptor( interceptor );
                interceptor.businessObjectAfterTransientChange( s, state );
            }
        }
    }
    
    /** {@inheritDoc} */
    public BusinessObjectDelta cloneSubset(long selected) {
        final HolidayDelta clone = new HolidayDelta();
       // Keeps only the changes that are both present and selected. The getNew* calls below cannot
       // throw because their bits are set in the clone.
       clone._changed = getChanged() & selected;
        
        if ((clone._changed & PK_CHANGED) != 0) {
            clone._pk = getNewPK();
        }
        if ((clone._changed & DAY_CHANGED) != 0) {
            clone._day = getNewDay();
        }
        if ((clone._changed & CURRENCY_CHANGED) != 0) {
            clone._currency = getNewCurrency();
        }
        
        return clone;
    }
    
    /** {@inheritDoc} */
    public StringBuilder appendFieldNames(StringBuilder query, long selected, String sep) {
        boolean first = true;
        // The names follow selected, not the changed mask. For example,
        // DAY_CHANGED|CURRENCY_CHANGED with sep ", " gives "day, currency".
        long avail = ~ 0L & selected;

        if ((avail & PK_CHANGED) != 0) {
            if (!first) query.append( sep );
            first = false;
            query.append("PK");
        }
        if ((avail & DAY_CHANGED) != 0) {
            if (!first) query.append( sep );
            first = false;
            query.append("day");
        }
        if ((avail & CURRENCY_CHANGED) != 0) {
            if (!first) query.append( sep );
            first = false;
            query.append("currency");
        }
        
        return query;
    }
    
    /** {@inheritDoc} */
    public StringBuilder appendFieldValues(StringBuilder query, long selected, String sep, String val) {
        boolean first = true;
        // getNew* throws IllegalStateException for a selected property that did not change, so
        // selected must be a subset of getChanged().
        long avail = ~ 0L & selected;
        
        if ((avail & PK_CHANGED) != 0) {
            if (!first) query.append( sep );
            first = false;
            query.append("PK").append( val ).append( getNewPK() );
        }
        if ((avail & DAY_CHANGED) != 0) {
            if (!first) query.append( sep );
            first = false;
            query.append("day").append( val ).append( getNewDay() );
        }
        if ((avail & CURRENCY_CHANGED) != 0) {
            if (!first) query.append( sep );
            first = false;
            query.append("currency").append( val ).append( getNewCurrency() );
        }
        
        return query;
    }
    
    /**
     * Join the list of deltas into one large delta thereby dropping already joined changes.
     * @param list the list to join
     * @return the new delta
     */
    public static HolidayDelta join(HolidayDelta[] list) {
        // An empty list yields a new empty delta, not NO_CHANGE.
        return join( list, 0, list.length );
    }
    
    /**
     * Join a subset of the list of deltas into one large delta thereby dropping already joined changes.
     * @param list the list to join
     * @param offset the start index 
     * @param count the number of list elements to use
     * @return the new delta
     */
    public static HolidayDelta join(HolidayDelta[] list, int offset, int count) {
        final HolidayDelta joined = new HolidayDelta();
        // Walks from the last element backwards, so later deltas win. An earlier delta only
        // contributes properties not yet set. For example, [day=A, day=B] joins to day=B. offset
        // and count must lie within the array.
        for (int idx = offset + count - 1; idx >= offset; --idx) {
            final HolidayDelta delta = list[ idx ];
            long c = (delta.getChanged() & ~ joined._changed);
            
            if ((c & PK_CHANGED) != 0) {
                joined._pk = delta.getNewPK();
            }
            if ((c & DAY_CHANGED) != 0) {
                joined._day = delta.getNewDay();
            }
            if ((c & CURRENCY_CHANGED) != 0) {
                joined._currency = delta.getNewCurrency();
            }
            joined._changed |= c;
        }
        return joined;
    }

    // Externalizable implementation
    
    public void readExternal(ObjectInput in)  throws ClassNotFoundException, IOException {

        _hash = 0; // hash is transient
        
        // The read order must match writeExternal: the mask first, then the values in PK, day,
        // currency order, each present only if its bit is set.
        _changed=IOUtil.readPackedLong( in );

        if((_changed & PK_CHANGED) != 0) {
            _pk = (HolidayPK) IOUtil.readObject(in);
        }
        if((_changed & DAY_CHANGED) != 0) {
            _day = (Day) IOUtil.readObject(in);
        }
        if((_changed & CURRENCY_CHANGED) != 0) {
            _currency = (Currency) IOUtil.readObject(in);
        }
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {

        IOUtil.writePackedLong(out, _changed );

        if((_changed & PK_CHANGED) != 0) {
            IOUtil.writeObject(out, _pk);
        }
        if((_changed & DAY_CHANGED) != 0) {
            IOUtil.writeObject(out, _day);
        }
        if((_changed & CURRENCY_CHANGED) != 0) {
            IOUtil.writeObject(out, _currency);
        }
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
            _writePackedImpl(out, (HolidayDelta) obj);
        }
        
    }
    
    static HolidayDelta _readPackedImpl(PackedDataSource in) throws IOException, ClassNotFoundException {
        // Packed layout: int version, long mask, then the value of each changed property in PK,
        // day, currency order.
        final int version = in.readInt();
        // the complement of the version marks a null reference
        if (version == ~PACKED_FORM_VERSION) return null;
        if (version != PACKED_FORM_VERSION) {
            throw new StreamCorruptedException("expected version "
                    + PACKED_FORM_VERSION + " got " + version);
        }
        
        final HolidayDelta obj = new HolidayDelta();

       obj._changed=in.readLong();

        if((obj._changed & PK_CHANGED) != 0) {
            obj._pk = (HolidayPK) HolidayPK.PACKER.readPacked( in );
        }
        if((obj._changed & DAY_CHANGED) != 0) {
            obj._day = (Day) Day.PACKER.readPacked( in );
        }
        if((obj._changed & CURRENCY_CHANGED) != 0) {
            obj._currency = (Currency) Currency.PACKER.readPacked( in );
        }

        return obj;
    }
    
    static void _writePackedImpl(PackedDataSink out, HolidayDelta obj) throws IOException {
        if (obj == null) {
            out.writeInt( ~PACKED_FORM_VERSION );
            return;
        }
        out.writeInt( PACKED_FORM_VERSION );

        final long c = obj.getChanged();
        out.writeLong(c);

        if((c & PK_CHANGED) != 0) {
            HolidayPK.PACKER.writePacked(out, obj._pk);
        }
        if((c & DAY_CHANGED) != 0) {
            Day.PACKER.writePacked(out, obj._day);
        }
        if((c & CURRENCY_CHANGED) != 0) {
            Currency.PACKER.writePacked(out, obj._currency);
        }
    }
    
    // Object methods ==========================================

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HolidayDelta)) return false;
        
        final HolidayDelta r = (HolidayDelta) obj;
        // Deltas with different masks are never equal. Values are compared only for changed
        // properties, and two nulls count as equal.
        if (getChanged() != r.getChanged()) return false;
                        
        final HolidayDelta l = this;
        HolidayPK lPK;
        HolidayPK rPK;
        Day lDay;
        Day rDay;
        Currency lCurrency;
        Currency rCurrency;
        return ((_changed & PK_CHANGED) == 0 || (lPK = l.getNewPK()) == (rPK = r.getNewPK())
                    || lPK != null && rPK != null && lPK.equals(rPK)) &&
            ((_changed & DAY_CHANGED) == 0 || (lDay = l.getNewDay()) == (rDay = r.getNewDay())
                    || lDay != null && rDay != null && lDay.equals(rDay)) &&
            ((_changed & CURRENCY_CHANGED) == 0 || (lCurrency = l.getNewCurrency()) == (rCurrency = r.getNewCurrency())
                    || lCurrency != null && rCurrency != null && lCurrency.equals(rCurrency));
    }

    @Override
    public int hashCode() {
        if (_hash == 0) {
            // Multiplication binds before ^, so only the high half of the mask is multiplied.
            // Masks built from these three bits have a zero high half, so the hash starts as the
            // mask. For example, a day-only delta starts at 2, then t = 274 and hash = 274 ^
            // day.hashCode().
            int hash = (int) _changed ^ (int)(_changed >>> 32) * 29;
            
            if ((_changed & PK_CHANGED) != 0) { 
                long t = hash * 137L;
                final HolidayPK pk = getNewPK();
                hash = (int)t ^ (int)(t >>> 32) ^
                (pk == null ? 0 : pk.hashCode());
            }
            if ((_changed & DAY_CHANGED) != 0) { 
                long t = hash * 137L;
                final Day day = getNewDay();
                hash = (int)t ^ (int)(t >>> 32) ^
                (day == null ? 0 : day.hashCode());
            }
            if ((_changed & CURRENCY_CHANGED) != 0) { 
                long t = hash * 137L;
                final Currency currency = getNewCurrency();
                hash = (int)t ^ (int)(t >>> 32) ^
                (currency == null ? 0 : currency.hashCode());
            }
            // 0 is reserved for "not computed", so a zero result is replaced by 230.
            _hash = hash == 0 ? 230 : hash;
        }
        return _hash;
    }

    @Override
    public String toString() {
        return XMLUtil.getXMLFragment( this );
    }

    // DOMCustomRecreatable implementation =============================

    /** {@inheritDoc} */
    public String defaultElementName() {
        return null;
    }
    
    public void encodeToElement(DOMEncoder enc, Element out) {

        if ((_changed & PK_CHANGED) != 0) {
            // The element names must match those that decodeFromElement looks for. Unchanged
            // properties produce no element.
            out.appendChild(enc.encodeBeanProperty(Holiday.class, "PK", _pk));
        }
        if ((_changed & DAY_CHANGED) != 0) {
            out.appendChild(enc.encodeBeanProperty(Holiday.class, "day", _day));
        }
        if ((_changed & CURRENCY_CHANGED) != 0) {
            out.appendChild(enc.encodeBeanProperty(Holiday.class, "currency", _currency));
        }
    }
    
    public static Object decodeFromElement(DOMDecoder dec, DOMDecoder.ElementList elems) {
        final HolidayDelta delta = new HolidayDelta();

        // A property counts as changed exactly when its element is present. Each matched element
        // is removed from elems.
        if (elems.peek("PK") != null) {
            delta._pk = (HolidayPK) dec.decode(elems.remove("PK"), HolidayPK.class);
            delta._changed |= PK_CHANGED;
        }
        if (elems.peek("day") != null) {
            delta._day = (Day) dec.decode(elems.remove("day"), Day.class);
            delta._changed |= DAY_CHANGED;
        }
        if (elems.peek("currency") != null) {
            delta._currency = (Currency) dec.decode(elems.remove("currency"), Currency.class);
            delta._changed |= CURRENCY_CHANGED;
        }
        
        return delta;
    }

}
