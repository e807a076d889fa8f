package com.tallero.room;

import com.tallero.book.BookPK;
import com.tallero.ccypair.CurrencyPairPK;
import com.tallero.gbook.GlobalBookPK;
import com.sydatro.cbo.AbstractBusinessObject;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.locks.PrimaryKey;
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
import java.util.Date;

import org.w3c.dom.Element;

/**
 * A room record whose setters validate string lengths, join currency units into decimal values and
 * fire change events. It supports Java externalization, a versioned packed form and XML bean
 * encoding.
 */
public class RoomImpl extends AbstractBusinessObject implements Room, Externalizable, Packable, DOMCustomRecreatable
{

    /**
     * Derived from the class through the helper. XOR with 0L leaves that value unchanged.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(RoomImpl.class) ^ 0L;

    /**
     * Default constructor.
     */
    public RoomImpl()
    {
        super();
    }

    /**
     * Constructor which initializes all properties.
     *
     * @param pk                  value of property 'PK'
     * @param symbol              value of property 'Symbol'
     * @param tenor               value of property 'Tenor'
     * @param currencyPair        value of property 'CurrencyPair'
     * @param invert              value of property 'CurrencyPairInverted'
     * @param globalBook          value of property 'GlobalBook'
     * @param fixedName           value of property 'FixedName'
     * @param relativeName        value of property 'RelativeName'
     * @param lotCurrency         value of property 'LotCurrency'
     * @param quotedCurrency      value of property 'QuotedCurrency'
     * @param lotSize             value of property 'LotSize'
     * @param priceIncrement      value of property 'PriceIncrement'
     * @param onePip              value of property 'OnePip'
     * @param precision           value of property 'DisplayPrecision'
     * @param settlementTime      value of property 'SettlementTime'
     * @param sessionRule         value of property 'TradingSessionRule'
     * @param sessionTime         value of property 'TradingSessionTime'
     * @param daysFromNow         value of property 'BusinessDaysFromNow'
     * @param calendarDaysFromNow value of property 'CalendarDaysFromNow'
     * @param daysFromSpot        value of property 'BusinessDaysFromSpot'
     * @param calendarDaysFromSpot value of property 'CalendarDaysFromSpot'
     * @param active              value of property 'Active'
     * @throws IllegalArgumentException if 'Symbol' is a string that is
     *                                  longer than 20 characters
     * @throws IllegalArgumentException if 'Tenor' is a string that is longer
     *                                  than 20 characters
     * @throws IllegalArgumentException if 'FixedName' is a string that
     *                                  is longer than 40 characters
     * @throws IllegalArgumentException if 'RelativeName' is a string that is
     *                                  longer than 40 characters
     * @throws IllegalArgumentException if 'TradingSessionRule' is a string that is longer
     *                                  than 200 characters
     */
    public RoomImpl( RoomPK pk,
                     String symbol,
                     String tenor,
                     CurrencyPairPK currencyPair,
                     boolean invert,
                     GlobalBookPK globalBook,
                     String fixedName,
                     String relativeName,
                     Currency lotCurrency,
                     Currency quotedCurrency,
                     DecimalValue lotSize,
                     DecimalValue priceIncrement,
                     DecimalValue onePip,
                     int precision,
                     long settlementTime,
                     String sessionRule,
                     long sessionTime,
                     int daysFromNow,
                     int calendarDaysFromNow,
                     int daysFromSpot,
                     int calendarDaysFromSpot,
                     boolean active )
    {
        super();
        setPK( pk );
        setSymbol( symbol );
        setTenor( tenor );
        setCurrencyPair( currencyPair );
        setCurrencyPairInverted( invert );
        setGlobalBook( globalBook );
        setFixedName( fixedName );
        setRelativeName( relativeName );
        // LotCurrency and QuotedCurrency must be set before LotSize, PriceIncrement and OnePip.
        // Those setters join units only when the currencies are already non-null. Moving these
        // lines later would store the three values without units.
        setLotCurrency( lotCurrency );
        setQuotedCurrency( quotedCurrency );
        setLotSize( lotSize );
        setPriceIncrement( priceIncrement );
        setOnePip( onePip );
        setDisplayPrecision( precision );
        setSettlementTime( settlementTime );
        setTradingSessionRule( sessionRule );
        setTradingSessionTime( sessionTime );
        setBusinessDaysFromNow( daysFromNow );
        setCalendarDaysFromNow( calendarDaysFromNow );
        setBusinessDaysFromSpot( daysFromSpot );
        setCalendarDaysFromSpot( calendarDaysFromSpot );
        setActive( active );
        // Set last, after every setter, so the const-property write checks in the setters run
        // under the level in force during construction.
        _setLockingLevel( 3 );
    }

    /**
     * Constructor which assigns all fields directly, including the cached hash code.
     */
    RoomImpl( RoomPK pk,
              String symbol,
              String tenor,
              CurrencyPairPK currencyPair,
              boolean invert,
              GlobalBookPK globalBook,
              String fixedName,
              String relativeName,
              Currency lotCurrency,
              Currency quotedCurrency,
              DecimalValue lotSize,
              DecimalValue priceIncrement,
              DecimalValue onePip,
              int precision,
              long settlementTime,
              String sessionRule,
              long sessionTime,
              int daysFromNow,
              int calendarDaysFromNow,
              int daysFromSpot,
              int calendarDaysFromSpot,
              boolean active,
              int hash )
    {
        // Assigns fields directly, so there are no length checks, no null-to-empty conversion, no
        // unit joining, no change events and no locking-level call. The given hash is trusted as
        // is. It must be 0 or equal what hashCodeImpl would compute, because equals compares
        // hashes first.
        super();
        this._pk = pk;
        this._symbol = symbol;
        this._tenor = tenor;
        this._currencyPair = currencyPair;
        this._currencyPairInverted = invert;
        this._globalBook = globalBook;
        this._fixedName = fixedName;
        this._relativeName = relativeName;
        this._lotCurrency = lotCurrency;
        this._quotedCurrency = quotedCurrency;
        this._lotSize = lotSize;
        this._priceIncrement = priceIncrement;
        this._onePip = onePip;
        this._displayPrecision = precision;
        this._settlementTime = settlementTime;
        this._tradingSessionRule = sessionRule;
        this._tradingSessionTime = sessionTime;
        this._businessDaysFromNow = daysFromNow;
        this._calendarDaysFromNow = calendarDaysFromNow;
        this._businessDaysFromSpot = daysFromSpot;
        this._calendarDaysFromSpot = calendarDaysFromSpot;
        this._active = active;
        this._hash = hash;
    }

    /**
     * Returns the value of property 'PK'.
     */
    public RoomPK getPK()
    {
        return _pk;
    }

    private RoomPK _pk;

    /**
     * Sets the value of 'PK'.
     * @param pk value to be assigned to 'PK'.
     */
    public void setPK( RoomPK pk )
    {
        // Each setter follows the same pattern: access check, then a before-change token, then the
        // assignment in try/finally. The finally block fires the after-change event with that
        // token even if the assignment or validation throws.
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._pk = pk;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'Symbol'.
     */
    public String getSymbol()
    {
        return _symbol;
    }

    private String _symbol;

    /**
     * Sets the value of 'Symbol'.
     * @param symbol value to be assigned to 'Symbol'.
     * @throws IllegalArgumentException if argument is a string
     *                                  that is longer than 20 characters
     */
    public void setSymbol( String symbol )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // Null passes the check. A length of 20 is accepted and 21 is rejected. The check is
            // inside the try, so the after-change event fires even when the argument is rejected.
            if ( symbol != null && symbol.length() > 20 ) {
                throw new IllegalArgumentException(
                    "string '" + symbol + "' is too long, " +
                        "max allowed length is " + 20 );
            }
            this._symbol = symbol;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Unlike Symbol, Tenor is a non-const property. Its getter runs the non-const read check and
     * its setter the non-const write check.
     */
    public String getTenor() {
        checkNonConstPropertyRead();
        return _tenor;
    }

    public void setTenor( String tenor) {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            if ( tenor != null && tenor.length() > 20 ) {
                throw new IllegalArgumentException(
                        "string '" + tenor + "' is too long, " +
                                "max allowed length is " + 20 );
            }
            this._tenor = tenor;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    private String _tenor;

    /**
     * Returns the value of property 'CurrencyPair'.
     */
    public CurrencyPairPK getCurrencyPair()
    {
        return _currencyPair;
    }

    private CurrencyPairPK _currencyPair;

    /**
     * Sets the value of 'CurrencyPair'.
     * @param pk value to be assigned to 'CurrencyPair'.
     */
    public void setCurrencyPair( CurrencyPairPK pk )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._currencyPair = pk;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'CurrencyPairInverted'.
     */
    public boolean isCurrencyPairInverted()
    {
        return _currencyPairInverted;
    }

    private boolean _currencyPairInverted;

    /**
     * Sets the value of 'CurrencyPairInverted'.
     * @param currencyPairInverted value to be assigned to 'CurrencyPairInverted'.
     */
    public void setCurrencyPairInverted( boolean currencyPairInverted )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._currencyPairInverted = currencyPairInverted;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'GlobalBook'.
     */
    public GlobalBookPK getGlobalBook()
    {
        return _globalBook;
    }

    private GlobalBookPK _globalBook;

    /**
     * Sets the value of 'GlobalBook'.
     * @param pk value to be assigned to 'GlobalBook'.
     */
    public void setGlobalBook( GlobalBookPK pk )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._globalBook = pk;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'FixedName'.
     */
    public String getFixedName()
    {
        return _fixedName;
    }

    private String _fixedName;

    /**
     * Sets the value of 'FixedName'.
     * @param fixedName value to be assigned to 'FixedName'.
     * @throws IllegalArgumentException if argument is a string
     *                                  that is longer than 40 characters
     */
    public void setFixedName( String fixedName )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // Null passes the check. A length of 40 is accepted and 41 is rejected.
            if ( fixedName != null && fixedName.length() > 40 ) {
                throw new IllegalArgumentException(
                    "string '" + fixedName + "' is too long, " +
                        "max allowed length is " + 40 );
            }
            this._fixedName = fixedName;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'RelativeName'.
     */
    public String getRelativeName()
    {
        checkNonConstPropertyRead();
        return _relativeName;
    }

    private String _relativeName;

    /**
     * Sets the value of 'RelativeName'; null is stored as an empty string.
     * @param relativeName value to be assigned to 'RelativeName'.
     * @throws IllegalArgumentException if argument is a string
     *                                  that is longer than 40 characters
     */
    public void setRelativeName( String relativeName )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // Null is stored as an empty string, so this setter never stores null. getName treats
            // empty as absent and falls back to FixedName.
            if ( relativeName == null ) { relativeName = ""; }
            if ( relativeName != null && relativeName.length() > 40 ) {
                throw new IllegalArgumentException(
                    "string '" + relativeName + "' is too long, " +
                        "max allowed length is " + 40 );
            }
            this._relativeName = relativeName;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'LotCurrency'.
     */
    public Currency getLotCurrency()
    {
        return _lotCurrency;
    }

    private Currency _lotCurrency;

    /**
     * Sets the value of 'LotCurrency'.
     * @param lotCurrency value to be assigned to 'LotCurrency'.
     */
    public void setLotCurrency( Currency lotCurrency )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._lotCurrency = lotCurrency;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'QuotedCurrency'.
     */
    public Currency getQuotedCurrency()
    {
        return _quotedCurrency;
    }

    private Currency _quotedCurrency;

    /**
     * Sets the value of 'QuotedCurrency'.
     * @param quotedCurrency value to be assigned to 'QuotedCurrency'.
     */
    public void setQuotedCurrency( Currency quotedCurrency )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._quotedCurrency = quotedCurrency;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'LotSize'.
     */
    public DecimalValue getLotSize()
    {
        return _lotSize;
    }

    private DecimalValue _lotSize;

    /**
     * Sets the value of 'LotSize', joined with the unit of the
     * currency property 'LotCurrency' when that is set.
     * @param lotSize value to be assigned to 'LotSize'.
     */
    public void setLotSize( DecimalValue lotSize )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // When LotCurrency is set, lotSize must be non-null, or joinUnits throws a
            // NullPointerException. Without a currency the value is stored as given. Changing
            // LotCurrency later does not rejoin the units of a value already stored.
            if ( getLotCurrency() != null ) {
                lotSize = lotSize.joinUnits(
                    Units.get( getLotCurrency() ) );
            }
            this._lotSize = lotSize;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'PriceIncrement'.
     */
    public DecimalValue getPriceIncrement()
    {
        checkNonConstPropertyRead();
        return _priceIncrement;
    }

    private DecimalValue _priceIncrement;

    /**
     * Sets the value of 'PriceIncrement', joined with the unit of the
     * currency property 'QuotedCurrency' divided by the unit of the
     * currency property 'LotCurrency' when both are set.
     * @param priceIncrement value to be assigned to 'PriceIncrement'.
     */
    public void setPriceIncrement( DecimalValue priceIncrement )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // The unit is QuotedCurrency to the power 1 times LotCurrency to the power -1, that
            // is, quoted per lot. With lot EUR and quoted USD the unit is USD/EUR. Both currencies
            // must be set and the argument non-null, or no unit is joined or a
            // NullPointerException is thrown.
            if ( getLotCurrency() != null && getQuotedCurrency() != null ) {
                priceIncrement = priceIncrement.joinUnits(
                    Units.get( getQuotedCurrency(), 1,
                                         getLotCurrency(), -1 ) );
            }
            this._priceIncrement = priceIncrement;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'OnePip'.
     */
    public DecimalValue getOnePip()
    {
        return _onePip;
    }

    private DecimalValue _onePip;

    /**
     * Sets the value of 'OnePip', joined with the unit of the
     * currency property 'QuotedCurrency' divided by the unit of the
     * currency property 'LotCurrency' when both are set.
     * @param onePip value to be assigned to 'OnePip'.
     */
    public void setOnePip( DecimalValue onePip )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // Uses the same quoted-per-lot unit as PriceIncrement, under the same preconditions.
            if ( getLotCurrency() != null && getQuotedCurrency() != null ) {
                onePip = onePip.joinUnits(
                    Units.get( getQuotedCurrency(), 1,
                                         getLotCurrency(), -1 ) );
            }
            this._onePip = onePip;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'DisplayPrecision'.
     */
    public int getDisplayPrecision()
    {
        checkNonConstPropertyRead();
        return _displayPrecision;
    }

    private int _displayPrecision;

    /**
     * Sets the value of 'DisplayPrecision'.
     * @param precision value to be assigned to 'DisplayPrecision'.
     */
    public void setDisplayPrecision( int precision )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._displayPrecision = precision;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'SettlementTime'.
     */
    public long getSettlementTime()
    {
        return _settlementTime;
    }

    private long _settlementTime;

    /**
     * Sets the value of 'SettlementTime'.
     * @param settlementTime value to be assigned to 'SettlementTime'.
     */
    public void setSettlementTime( long settlementTime )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._settlementTime = settlementTime;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'TradingSessionRule'.
     */
    public String getTradingSessionRule()
    {
        return _tradingSessionRule;
    }

    private String _tradingSessionRule;

    /**
     * Sets the value of 'TradingSessionRule'; null is stored as an empty string.
     * @param sessionRule value to be assigned to 'TradingSessionRule'.
     * @throws IllegalArgumentException if argument is a string
     *                                  that is longer than 200 characters
     */
    public void setTradingSessionRule( String sessionRule )
    {
        checkConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            // Null is stored as an empty string. A length of exactly 200 is accepted and 201 is
            // rejected.
            if ( sessionRule == null ) { sessionRule = ""; }
            if ( sessionRule != null && sessionRule.length() > 200 ) {
                throw new IllegalArgumentException(
                    "string '" + sessionRule + "' is too long, " +
                        "max allowed length is " + 200 );
            }
            this._tradingSessionRule = sessionRule;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'TradingSessionTime'.
     */
    public long getTradingSessionTime()
    {
        checkNonConstPropertyRead();
        return _tradingSessionTime;
    }

    private long _tradingSessionTime;

    /**
     * Sets the value of 'TradingSessionTime'.
     * @param sessionTime value to be assigned to 'TradingSessionTime'.
     */
    public void setTradingSessionTime( long sessionTime )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._tradingSessionTime = sessionTime;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'BusinessDaysFromNow'.
     */
    public int getBusinessDaysFromNow()
    {
        checkNonConstPropertyRead();
        return _businessDaysFromNow;
    }

    private int _businessDaysFromNow;

    /**
     * Sets the value of 'BusinessDaysFromNow'.
     * @param daysFromNow value to be assigned to 'BusinessDaysFromNow'.
     */
    public void setBusinessDaysFromNow( int daysFromNow )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._businessDaysFromNow = daysFromNow;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'CalendarDaysFromNow'.
     */
    public int getCalendarDaysFromNow()
    {
        checkNonConstPropertyRead();
        return _calendarDaysFromNow;
    }

    private int _calendarDaysFromNow;

    /**
     * Sets the value of 'CalendarDaysFromNow'.
     * @param calendarDaysFromNow value to be assigned to 'CalendarDaysFromNow'.
     */
    public void setCalendarDaysFromNow( int calendarDaysFromNow )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._calendarDaysFromNow = calendarDaysFromNow;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'BusinessDaysFromSpot'.
     */
    public int getBusinessDaysFromSpot()
    {
        checkNonConstPropertyRead();
        return _businessDaysFromSpot;
    }

    private int _businessDaysFromSpot;

    /**
     * Sets the value of 'BusinessDaysFromSpot'.
     * @param daysFromSpot value to be assigned to 'BusinessDaysFromSpot'.
     */
    public void setBusinessDaysFromSpot( int daysFromSpot )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._businessDaysFromSpot = daysFromSpot;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'CalendarDaysFromSpot'.
     */
    public int getCalendarDaysFromSpot()
    {
        checkNonConstPropertyRead();
        return _calendarDaysFromSpot;
    }

    private int _calendarDaysFromSpot;

    /**
     * Sets the value of 'CalendarDaysFromSpot'.
     * @param calendarDaysFromSpot value to be assigned to 'CalendarDaysFromSpot'.
     */
    public void setCalendarDaysFromSpot( int calendarDaysFromSpot )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._calendarDaysFromSpot = calendarDaysFromSpot;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Returns the value of property 'Active'.
     */
    public boolean isActive()
    {
        checkNonConstPropertyRead();
        return _active;
    }

    private boolean _active;

    /**
     * Sets the value of 'Active'.
     * @param active value to be assigned to 'Active'.
     */
    public void setActive( boolean active )
    {
        checkNonConstPropertyWrite();
        Object token = fireBusinessObjectBeforeTransientChange();
        try {
            this._active = active;
        } finally {
            fireBusinessObjectAfterTransientChange( token );
        }
    }

    /**
     * Creates a copy of this room.
     * @return a copy of this room.
     *
     */
    public Room clone() {
        checkNonConstPropertyRead();
        RoomImpl copy = ( RoomImpl ) super.clone();
        // The copy always gets level 3, like a room built by the public constructor, whatever
        // level this room had, for example 1 after deserialization.
        copy._setLockingLevel( 3 );
        return copy;
    }

    /**
     * Copies values of all properties from another room of type
     * <tt>Room</tt>.
     * @param room room to copy values from.
     *
     */
    public void copyFrom(BusinessObject room) {
        // Throws ClassCastException if the argument is not a Room. Builds the difference from this
        // room to the source and applies it back to this room.
        RoomDelta delta = new RoomDelta(
            this, ( Room ) room );
        delta.applyTo(this);
    }

    /**
     * Returns the primary key of this room.
     * @return the primary key of this room.
     *
     */
    public PrimaryKey getPrimaryKey() {
        return getPK();
    }

    public BusinessObjectDelta deltaTo(BusinessObject newVersion) {
        return new RoomDelta(this, (Room) newVersion);
    }

    public BusinessObjectDelta deltaTo(BusinessObject newVersion, long options) {
        return new RoomDelta(this, (Room) newVersion, options);
    }

    public BusinessObjectDelta deltaTo(BusinessObject newVersion, boolean includeLock) {
        // true passes -1L, with every option bit set. false passes a fixed mask. The deltaFrom
        // overload below uses the same pair, and both must stay in step.
        return new RoomDelta(this, (Room) newVersion, includeLock? -1L : -55164L);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject origVersion) {
        return new RoomDelta((Room) origVersion, this);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject origVersion, long options) {
        return new RoomDelta((Room) origVersion, this, options);
    }

    public BusinessObjectDelta deltaFrom(BusinessObject origVersion, boolean includeLock) {
        return new RoomDelta((Room) origVersion, this, includeLock? -1L : -55164L);
    }

    /**
     * Reads the state of this room from the <tt>java.io.ObjectInput</tt> stream
     * through the property setters and finally sets the lock level of this room to 1.
     * @param in the <tt>java.io.ObjectInput</tt> stream to read this room from.
     *
     */
    public void readExternal(ObjectInput in)
        throws ClassNotFoundException, IOException {
        // Clears the cached hash before the setters replace every field, so the next hashCode call
        // reflects the values read.
        _hash = 0;
        setPK( (RoomPK) IOUtil.readObject( in ) );
        setSymbol( (String) IOUtil.readObject( in ) );
        setTenor( (String) IOUtil.readObject(in) );
        setCurrencyPair( ( CurrencyPairPK ) IOUtil.readObject( in ) );
        setCurrencyPairInverted( in.readBoolean() );
        setGlobalBook( ( GlobalBookPK ) IOUtil.readObject( in ) );
        setFixedName( ( String ) IOUtil.readObject( in ) );
        setRelativeName( ( String ) IOUtil.readObject( in ) );
        // Currencies are read before the three decimal values for the same reason as in the public
        // constructor: their setters join units only when the currencies are already present.
        setLotCurrency( ( Currency ) IOUtil.readObject( in ) );
        setQuotedCurrency( ( Currency ) IOUtil.readObject( in ) );
        setLotSize( ( DecimalValue ) IOUtil.readObject( in ) );
        setPriceIncrement( ( DecimalValue ) IOUtil.readObject( in ) );
        setOnePip( ( DecimalValue ) IOUtil.readObject( in ) );
        setDisplayPrecision( IOUtil.readPackedInt( in ) );
        setSettlementTime( IOUtil.readPackedLong( in ) );
        setTradingSessionRule( ( String ) IOUtil.readObject( in ) );
        setTradingSessionTime( IOUtil.readPackedLong( in ) );
        setBusinessDaysFromNow( IOUtil.readPackedInt( in ) );
        setCalendarDaysFromNow( IOUtil.readPackedInt( in ) );
        setBusinessDaysFromSpot( IOUtil.readPackedInt( in ) );
        setCalendarDaysFromSpot( IOUtil.readPackedInt( in ) );
        setActive( in.readBoolean() );
        // Deserialized rooms end at locking level 1, unlike the level 3 set by the public
        // constructor and by clone. The setters above run under whatever level was in force before
        // this line.
        _setLockingLevel( 1 );
    }

    /**
     * Writes the state of this room into the <tt>java.io.ObjectOutput</tt> stream.
     * @param out the <tt>java.io.ObjectOutput</tt> stream to write this room to.
     *
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order must match readExternal exactly. The cached hash is not written;
        // readExternal clears it and it is recomputed on demand. The int and long fields use the
        // packed encodings read back by readPackedInt and readPackedLong.
        IOUtil.writeObject( out, _pk );
        IOUtil.writeObject( out, _symbol );
        IOUtil.writeObject( out, _tenor );
        IOUtil.writeObject( out, _currencyPair );
        out.writeBoolean( _currencyPairInverted );
        IOUtil.writeObject( out, _globalBook );
        IOUtil.writeObject( out, _fixedName );
        IOUtil.writeObject( out, _relativeName );
        IOUtil.writeObject( out, _lotCurrency );
        IOUtil.writeObject( out, _quotedCurrency );
        IOUtil.writeObject( out, _lotSize );
        IOUtil.writeObject( out, _priceIncrement );
        IOUtil.writeObject( out, _onePip );
        IOUtil.writePackedInt( out, _displayPrecision );
        IOUtil.writePackedLong( out, _settlementTime );
        IOUtil.writeObject( out, _tradingSessionRule );
        IOUtil.writePackedLong( out, _tradingSessionTime );
        IOUtil.writePackedInt( out, _businessDaysFromNow );
        IOUtil.writePackedInt( out, _calendarDaysFromNow );
        IOUtil.writePackedInt( out, _businessDaysFromSpot );
        IOUtil.writePackedInt( out, _calendarDaysFromSpot );
        out.writeBoolean( _active );
    }

    //////////////////////////////////////////////////////////////////////////
    // Pack/unpack support
    //////////////////////////////////////////////////////////////////////////

    public static final P PACKER = new P();

    /**
     * Stateless packer that delegates to the static read and write methods. writePacked throws
     * ClassCastException for anything that is not a RoomImpl or null.
     */
    public static class P extends AbstractPacker {

        public Object readPacked( PackedDataSource source )
            throws IOException, ClassNotFoundException {
            return _readPackedImpl( source );
        }

        public void writePacked( PackedDataSink sink, Object object )
            throws IOException {
            _writePackedImpl( sink, ( RoomImpl ) object );
        }

    }

    public Packer getPacker() {
        return PACKER;
    }

    /**
     * Evaluates to -199285527, one below the negated null marker, so it can never equal the null
     * marker 199285526.
     */
    static final int PACKED_FORM_VERSION = -199285526 - 1;

    static RoomImpl _readPackedImpl( PackedDataSource source )
        throws IOException, ClassNotFoundException {
        // The first int is either the null marker or the form version. Any other value aborts the
        // read before any fields are consumed.
        final int packedFormVersion = source.readInt();
        // 199285526 version number corresponds to a null object
        if ( packedFormVersion == 199285526 ) {
            return null;
        }
        if ( packedFormVersion != PACKED_FORM_VERSION ) {
            throw new StreamCorruptedException( "expected version "
                + PACKED_FORM_VERSION + " got " + packedFormVersion );
        }
        // Fields are assigned directly, bypassing the setters. Lengths are not checked, units are
        // not joined, no change events fire, and RelativeName or TradingSessionRule may come back
        // null.
        RoomImpl packedRecord_ = new RoomImpl( );
        packedRecord_._pk = ( RoomPK )
            RoomPK.PACKER.readPacked( source );
        packedRecord_._symbol = ( String )
            StringPacker.INSTANCE.readPacked( source );
        packedRecord_._tenor = (String)
                StringPacker.INSTANCE.readPacked(source);
        packedRecord_._currencyPair = ( CurrencyPairPK )
            CurrencyPairPK.PACKER.readPacked( source );
        packedRecord_._currencyPairInverted = source.readBoolean();
        packedRecord_._globalBook = ( GlobalBookPK )
            GlobalBookPK.PACKER.readPacked( source );
        packedRecord_._fixedName = ( String )
            StringPacker.INSTANCE.readPacked( source );
        packedRecord_._relativeName = ( String )
            StringPacker.INSTANCE.readPacked( source );
        packedRecord_._lotCurrency = ( Currency )
            Currency.PACKER.readPacked( source );
        packedRecord_._quotedCurrency = ( Currency )
            Currency.PACKER.readPacked( source );
        packedRecord_._lotSize = ( DecimalValue )
            DecimalValue.PACKER.readPacked( source );
        packedRecord_._priceIncrement = ( DecimalValue )
            DecimalValue.PACKER.readPacked( source );
        packedRecord_._onePip = ( DecimalValue )
            DecimalValue.PACKER.readPacked( source );
        packedRecord_._displayPrecision = source.readInt();
        packedRecord_._settlementTime = source.readLong();
        packedRecord_._tradingSessionRule = ( String )
                StringPacker.INSTANCE.readPacked( source );
        packedRecord_._tradingSessionTime = source.readLong();
        packedRecord_._businessDaysFromNow = source.readInt();
        packedRecord_._calendarDaysFromNow = source.readInt();
        packedRecord_._businessDaysFromSpot = source.readInt();
        packedRecord_._calendarDaysFromSpot = source.readInt();
        packedRecord_._active = source.readBoolean();
        // The writer's cached hash is carried over. It is 0 if the writer never computed one, in
        // which case it is recomputed on first use. A nonzero value is only correct if both sides
        // hash identically.
        packedRecord_._hash = source.readInt();
        packedRecord_._setLockingLevel( 1 );
        return packedRecord_;
    }

    /**
     * The write order must mirror _readPackedImpl field for field, including the trailing hash. A
     * null record writes only the marker int.
     */
    static void _writePackedImpl( PackedDataSink sink, RoomImpl record )
        throws IOException {
        if ( record == null ) {
            // 199285526 corresponds to a null object
            sink.writeInt( 199285526 );
            return;
        }
        sink.writeInt( PACKED_FORM_VERSION );
        RoomPK.PACKER.writePacked(
            sink, record._pk );
        StringPacker.INSTANCE.writePacked(
            sink, record._symbol );
        StringPacker.INSTANCE.writePacked(
            sink, record._tenor );
        CurrencyPairPK.PACKER.writePacked(
            sink, record._currencyPair );
        sink.writeBoolean( record._currencyPairInverted );
        GlobalBookPK.PACKER.writePacked(
            sink, record._globalBook );
        StringPacker.INSTANCE.writePacked(
            sink, record._fixedName );
        StringPacker.INSTANCE.writePacked(
            sink, record._relativeName );
        Currency.PACKER.writePacked(
            sink, record._lotCurrency );
        Currency.PACKER.writePacked(
            sink, record._quotedCurrency );
        DecimalValue.PACKER.writePacked(
            sink, record._lotSize );
        DecimalValue.PACKER.writePacked(
            sink, record._priceIncrement );
        DecimalValue.PACKER.writePacked(
            sink, record._onePip );
        sink.writeInt( record._displayPrecision );
        sink.writeLong( record._settlementTime );
        StringPacker.INSTANCE.writePacked(
                sink, record._tradingSessionRule );
        sink.writeLong( record._tradingSessionTime );
        sink.writeInt( record._businessDaysFromNow );
        sink.writeInt( record._calendarDaysFromNow );
        sink.writeInt( record._businessDaysFromSpot );
        sink.writeInt( record._calendarDaysFromSpot );
        sink.writeBoolean( record._active );
        sink.writeInt( record._hash );
    }

    //////////////////////////////////////////////////////////////////////////
    // equals
    //////////////////////////////////////////////////////////////////////////

    public boolean equals( Object o ) {
        if ( o == this ) { return true; }
        if ( o == null ) { return false; }
        // The cheap hash comparison runs first and computes and caches the hash on both objects.
        // Two equal Rooms of different implementations compare unequal unless their hashCode
        // algorithms agree.
        if ( hashCode() != o.hashCode() ) { return false; }
        return equalsImpl( o );
    }

    private boolean equalsImpl( Object o ) {
        // Accepts any Room implementation, not only RoomImpl. Every property is read through its
        // getter, so the non-const read checks run here too.
        if ( ! ( o instanceof Room ) ) {
            return false;
        }
        final Room other = ( Room ) o;
        Object thisValue, otherValue;
        return ( ( thisValue = this.getPK() ) == ( otherValue = other.getPK() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getSymbol() ) == ( otherValue = other.getSymbol() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getTenor() ) == ( otherValue = other.getTenor() )
                || ( thisValue != null && otherValue != null
                && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getCurrencyPair() ) == ( otherValue = other.getCurrencyPair() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && this.isCurrencyPairInverted() == other.isCurrencyPairInverted()
        && ( ( thisValue = this.getGlobalBook() ) == ( otherValue = other.getGlobalBook() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getFixedName() ) == ( otherValue = other.getFixedName() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getRelativeName() ) == ( otherValue = other.getRelativeName() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getLotCurrency() ) == ( otherValue = other.getLotCurrency() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getQuotedCurrency() ) == ( otherValue = other.getQuotedCurrency() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getLotSize() ) == ( otherValue = other.getLotSize() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getPriceIncrement() ) == ( otherValue = other.getPriceIncrement() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && ( ( thisValue = this.getOnePip() ) == ( otherValue = other.getOnePip() )
            || ( thisValue != null && otherValue != null
                 && thisValue.equals( otherValue ) ) )
        && this.getDisplayPrecision() == other.getDisplayPrecision()
        && this.getSettlementTime() == other.getSettlementTime()
        && ( ( thisValue = this.getTradingSessionRule() ) == ( otherValue = other.getTradingSessionRule() )
                || ( thisValue != null && otherValue != null
                && thisValue.equals( otherValue ) ) )
        && this.getTradingSessionTime() == other.getTradingSessionTime()
        && this.getBusinessDaysFromNow() == other.getBusinessDaysFromNow()
        && this.getCalendarDaysFromNow() == other.getCalendarDaysFromNow()
        && this.getBusinessDaysFromSpot() == other.getBusinessDaysFromSpot()
        && this.getCalendarDaysFromSpot() == other.getCalendarDaysFromSpot()
        && this.isActive() == other.isActive();
    }

    //////////////////////////////////////////////////////////////////////////
    // hashCode
    //////////////////////////////////////////////////////////////////////////

    /**
     * Returns hash code of this object. The hash code is computed on
     * first use and cached.
     */
    public int hashCode() {
        // Zero means not yet computed, which is why hashCodeImpl never returns 0. There is no
        // lock, so concurrent callers may each compute the hash. They store the same value as long
        // as no property changes in between. Every setter clears this cache in its write check.
        if ( _hash == 0 ) {
            _hash = hashCodeImpl();
        }
        return _hash;
    }

    /**
     * Folds every property into a long seed of 120 with a multiplier of 29. Since * binds tighter
     * than ^, each step is (29 * result) ^ value. Int values are sign-extended into the long, so
     * -1 sets all 64 bits. Any Room implementation whose instances can be equal to this one must
     * hash the same way, because equals compares hash codes first.
     */
    private int hashCodeImpl() {
        final int PRIME = 29;
        long result = 120;
        Object _value;
        long _time;
        result = PRIME * result ^ ( ( _value = getPK() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getSymbol() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getTenor() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getCurrencyPair() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( isCurrencyPairInverted() ? 1 : 0 );
        result = PRIME * result ^ ( ( _value = getGlobalBook() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getFixedName() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getRelativeName() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getLotCurrency() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getQuotedCurrency() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getLotSize() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getPriceIncrement() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( ( _value = getOnePip() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ getDisplayPrecision();
        // A long field is folded to an int as t ^ (t >>> 32). For example, t = 0x1_0000_0002 gives
        // 0x1_0000_0003, which casts to 3.
        result = PRIME * result ^ ( int ) ( ( _time = getSettlementTime() ) ^ ( _time >>> 32 ) );
        result = PRIME * result ^ ( ( _value = getTradingSessionRule() ) == null ? 0 : _value.hashCode() );
        result = PRIME * result ^ ( int ) ( ( _time = getTradingSessionTime() ) ^ ( _time >>> 32 ) );
        result = PRIME * result ^ getBusinessDaysFromNow();
        result = PRIME * result ^ getCalendarDaysFromNow();
        result = PRIME * result ^ getBusinessDaysFromSpot();
        result = PRIME * result ^ getCalendarDaysFromSpot();
        result = PRIME * result ^ ( isActive() ? 1 : 0 );
        // Folds the 64-bit accumulator to 32 bits in the same way as the long fields above.
        int intResult = ( int ) ( result ^ ( result >>> 32 ) );
        // zero marks an uncomputed hash, so it is never returned
        return intResult == 0 ? 0x78 : intResult;
    }

    //////////////////////////////////////////////////////////////////////////
    // toString
    //////////////////////////////////////////////////////////////////////////

    /**
     * Converts this room to an XML fragment.
     *
     * @return XML fragment representation of this room.
     */
    public String toString() {
        return XMLUtil.getXMLFragment (this);
    }

    public String defaultElementName() {
        return "Room";
    }

    public void encodeToElement( DOMEncoder encoder, Element element ) {
        encoder.encodeAsJavaBean( element, this );
    }

    /**
     * Decodes through the bean setters, so lengths are checked and units joined as when the
     * properties are set in code.
     */
    public static Object decodeFromElement( DOMDecoder decoder,
                                            Element element ) {
        return decoder.decodeAsJavaBean( element, RoomImpl.class );
    }

    public BookPK getBook(){
        // Throws NullPointerException when PK is null. The book key comes from the PK's lock order
        // minor.
        return BookPK.get( getPK().getLockOrderMinor() );
    }

    public String getName() {
        final String relativeName = getRelativeName();
        // Returns FixedName when RelativeName is null or empty, and RelativeName otherwise.
        return relativeName == null || relativeName.length() == 0 ? getFixedName() : relativeName;
    }

    public String getSummary(){
        return format( summaryFmt );
    }

    private static final FastMessageFormat summaryFmt = loadFormat();

    /**
     * A RuntimeException while loading the pattern is printed, and a fallback format naming the
     * resource key is returned. This stops a bad resource from failing class initialization.
     */
    private static FastMessageFormat loadFormat() {
        try {
            return new FastMessageFormat( Res.getBundle().getString( Res.SUMMARY_FMT ) );
        } catch ( RuntimeException e) {
            e.printStackTrace();
            return new FastMessageFormat( "resource '" + Res.SUMMARY_FMT + "' invalid" );
        }
    }

    public String format( Format format ){
        // The argument positions are fixed, and the summary pattern refers to them by index, so
        // reordering breaks the text. Index 0 is -1 when PK is null. Index 3 is 1 only when
        // RelativeName is non-empty. Both currencies and the three decimal values must be
        // non-null, or this throws a NullPointerException. Times are passed as epoch milliseconds
        // to Date, and flags are passed as 0 or 1 numbers.
        Object[] streamValues = new Object[]{
                        getPK() == null ? -1 : getPK().getLockOrderMinor(),
                        getFixedName(),
                        getRelativeName(),
                        getRelativeName() == null || getRelativeName().length() <= 0 ? 0 : 1,
                        getName(),
                        getLotCurrency().getName(),
                        getLotCurrency().getLongName(),
                        getLotCurrency().getCountryName(),
                        getQuotedCurrency().getName(),
                        getQuotedCurrency().getLongName(),
                        getQuotedCurrency().getCountryName(),
                        getLotSize().doubleValue(),
                        getPriceIncrement().doubleValue(),
                        getOnePip().doubleValue(),
                        new Date( getSettlementTime() ),
                        getTradingSessionRule(),
                        new Date( getTradingSessionTime() ),
                        getBusinessDaysFromNow(),
                        getCalendarDaysFromNow(),
                        getBusinessDaysFromSpot(),
                        getCalendarDaysFromSpot(),
                        isActive() ? 1 : 0
                };
        // Immutable formats are called without a lock. Any other format is locked on its own
        // instance, so all callers sharing it run one at a time.
        if ( format instanceof Immutable ) {
            return format.format( streamValues );
        }
        // mutable formats are not thread-safe
        synchronized ( format ) {
            return format.format( streamValues );
        }
    }

}
