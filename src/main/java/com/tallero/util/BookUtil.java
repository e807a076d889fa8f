/*
 * Static helpers that turn book prices, volumes, settlement times and partial-fill restrictions
 * into short display strings, and that sum sizes or find prices across a book's bid and offer
 * entries. The price and volume renderers format through DecimalValueFormat with a FieldPosition
 * on the fraction field, then use where the fraction starts to insert a space before the sub-pip
 * digits or to cut digits and mark the cut with "+". The book helpers walk entry lists from index
 * 0 and can skip entries restricted by the self-deal rule. Two lazily filled static caches,
 * FRACPOW10 and pipToAllowedDeltaCache, are shared by every caller.
 */
package com.tallero.util;

import com.tallero.book.Book;
import com.tallero.book.BookEntry;
import com.tallero.room.Room;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.text.FastDateFormat;
import com.sydatro.util.Currency;

import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Formatting and summary helpers for books and book entries.
 */
public class BookUtil
    {
    /**
     * Cents display modes accepted by getVolumeString(DecimalValue, int): drop any fraction,
     * always show money cents, or show cents only when the volume has digits below the units
     * place.
     */
    public static final int    CENTS_TRUNCATED    = 0 ;
    public static final int    CENTS_ALWAYS       = 1 ;
    public static final int    CENTS_IF_PRESENT   = 2 ;

    /**
     * Every member is static, so no instance is ever needed.
     */
    private BookUtil()
        {
        // Nothing.
        }

    /**
     * Placeholder strings returned in place of a missing price, a missing or zero volume, an
     * unknown instrument, or a partial-fill restriction when the entry is all-or-none.
     */
    public static final String NO_PRICE_STR         = "-" ;
    public static final String ZOOMED_NO_PRICE_STR  = "--" ;
    public static final String ZERO_VOLUME_STR      = "-" ;
    public static final String LIMIT_UNKNOWN_STR    = "?" ;
    public static final String AON_STR              = "AON" ;

    public static final int    ZOOMED_PRICE_DIGIT_COUNT = 2 ;

    // RATE FORMATTING -------------------------------------------------------

    /**
     * Formats a rate for display with the room's display precision; a space
     * is inserted before the digits below one pip. Returns "-" for a null rate
     * and the plain rate string when no room is given.
     */
    public static String getPriceString( final DecimalValue rate,
                                         final Room room )
        {
        // The null check comes before the room check, so a null rate gives "-" even when no room
        // is given.
        if ( rate == null )
            return ( NO_PRICE_STR ) ;
        
        // The shown precision is the finer of the room's display precision and the rate's own last
        // digit. With display precision 5 and a one pip of 0.0001 (digit place -4), the rate
        // 1.23456 gives precision -5 and renders as "1.2345 6". The rate 1.234567 gives precision
        // -6 and renders as "1.2345 67".
        return ( room == null
                 ? rate.toString() 
                 : BookUtil.getPriceString( Math.min( -room.getDisplayPrecision(), rate.getLeastSignificantDigitPlace() ),
                                            rate,
                                            room.getOnePip().getLeastSignificantDigitPlace()) );
        }

    /**
     * Because the pip place passed on equals the precision, the check at the third overload always
     * returns early, so this form only formats to that many fraction digits and never inserts a
     * space.
     */
    public static String getPriceString( final int pipsPrecision,
                                         final DecimalValue rate )
        {
        return getPriceString( pipsPrecision, rate, pipsPrecision );
        }
    
    public static String getPriceString( final int pipsPrecision,
                                         final DecimalValue rate,
                                         final int onePipM2 )
        {
        if ( rate == null )
            return ( NO_PRICE_STR ) ;
        
        // Digit places are negative for fractions, so precision -5 selects table entry 5. A
        // precision of zero or above selects entry 0.
        DecimalValueFormat currDvf = DecimalValueFormat.FRACTION_DIGITS[-Math.min( 0, pipsPrecision) ];
        
        StringBuffer sb = new StringBuffer();
        // The fraction FieldPosition records where the fraction digits start in sb. The
        // space-insertion test below needs that index.
        FieldPosition pos = new FieldPosition(NumberFormat.FRACTION_FIELD);
        currDvf.format( rate, sb, pos );
        // When one pip sits at or below the shown precision there are no sub-pip digits to split
        // off, so the plain formatted string is returned.
        if ( onePipM2 <= pipsPrecision )
            return sb.toString();
        int fractionShowingIdx = onePipM2 - pipsPrecision;
        // The space goes in only when the fraction field starts exactly -pipsPrecision characters
        // before the end of the buffer. For "1.23456" at precision -5 that is 7 - 5 = 2, which
        // matches. fractionShowingIdx = -4 - (-5) = 1, so the space is inserted at index 6. In
        // every other case the string is returned unchanged.
        if ( pos.getBeginIndex() == sb.length() + pipsPrecision )
            sb.insert( sb.length() - fractionShowingIdx, ' ');
        
        return sb.toString();
        }
    
    /**
     * Builds one unit of the currency's last decimal place with the currency as its units. A
     * currency with 2 decimal digits gives 0.01.
     */
    public static DecimalValue getSmallestCurrencyAmount( Currency currency )
        {
        return getOnePipValue(-currency.getNumDecimalDigits()).overrideUnits(Units.get(currency));
        }
    

    /**
     * FRACPOW10[n] caches 10^-n and is filled on first use from the matching POW10 denominator.
     * Valid arguments to getOnePipValue therefore run from 0 down to -9. Any other value indexes
     * outside both arrays and throws ArrayIndexOutOfBoundsException.
     */
    private final static DecimalValue[] FRACPOW10  = new DecimalValue[10];
    private final static int[]          POW10      = { 1
                                                     , 10
                                                     , 100
                                                     , 1000
                                                     , 10000
                                                     , 100000
                                                     , 1000000
                                                     , 10000000
                                                     , 100000000
                                                     , 1000000000 };
    
    /**
     * e.g., 0.1 for getOnePipValue(-1)
     */
    public static DecimalValue getOnePipValue( int numDecimalDigits )
        {
        // The argument is a negative digit place, so negating it gives the array index. For
        // example, -4 becomes index 4, which gives 1/10000.
        numDecimalDigits = -numDecimalDigits;

        if ( FRACPOW10[numDecimalDigits] == null )
            FRACPOW10[numDecimalDigits] = DecimalValue.fromScaledLong(1L, POW10[numDecimalDigits], null );
        return FRACPOW10[numDecimalDigits];
        }


    /**
     * 500, used to test whether a size is a whole multiple of half a thousand.
     */
    private static DecimalValue HALFK = new DecimalValue(500L);

    /**
     * Maps a pip value to 33 pips, the largest gap between two consecutive rates that is not
     * treated as a big-figure mismatch. An entry is added the first time each distinct pip is
     * seen.
     */
    private static Map<DecimalValue, DecimalValue> pipToAllowedDeltaCache = new HashMap();

    /**
     * A null last rate never mismatches, and a non-null last rate with no penultimate always does.
     * Otherwise the result is true only when the two rates are more than 33 pips apart.
     */
    public static boolean isBigFigureMismatch( DecimalValue pip, DecimalValue penultimate, DecimalValue last )
        {
        if ( last == null )
            return false;

        if ( penultimate == null )
            return true;

        try
            {
            DecimalValue maxAllowedDelta = pipToAllowedDeltaCache.get(pip);
            if ( maxAllowedDelta == null )
                {
                maxAllowedDelta = pip.multiply(33);
                pipToAllowedDeltaCache.put(pip, maxAllowedDelta);
                }
            // With pip 0.0001 the allowed gap is 0.0033. For 1.2345 then 1.2390 the gap is 0.0045,
            // so the method returns true. For 1.2345 then 1.2370 the gap is 0.0025, so it returns
            // false.
            return last.subtract(penultimate).abs().compareTo(maxAllowedDelta) > 0;
            }
        catch( Units.UnitsMismatchException ex )
            {
            // mismatching units count as a mismatch
            }

        // Reached only when a Units.UnitsMismatchException was caught during the subtraction or
        // comparison.
        return true;
        }


    // VOLUME FORMATTING -----------------------------------------------------

    /**
     * Shortened volume for the zoomed display: "L" for 100 million and more,
     * "s" for less than a million, otherwise the whole number of millions.
     * Returns "-" for a missing or zero volume.
     */
    public static String getZoomedVolumeString( final DecimalValue volume )
        {
        if ( volume == null || volume.signum() == 0)
            return ZERO_VOLUME_STR ;

        // Thresholds are tested on longValue(), so any negative volume falls into the "s" case
        // below. 100,000,000 and above gives "L".
        if ( volume.longValue() >= 100000000  )
            return ( "L" ) ;

        if ( volume.longValue() < 1000000 )
            return ( "s" ) ;

        // return the whole number of millions, with fraction rounded off
        return( String.valueOf(volume.divide(1E06, RoundingMode.HALF_EVEN).floor()) ) ;
        }

    /**
     * Short volume string: the amount divided by the divisor.
     * @return "-" for a missing or zero amount
     */
    public static String getVolumeString( final DecimalValue divisor,
                                          final DecimalValue amount )
        {
        // The result keeps the rounding of a half-even division. A divisor of 1,000,000 turns
        // 5,000,000 into "5".
        if ( amount == null || amount.signum() == 0 ) 
            return ZERO_VOLUME_STR ;
        else
            return amount.divide( divisor, RoundingMode.HALF_EVEN).toString();
        }

    /**
     * Grouped format with no fraction digits. It is used for whole-millions output and for the
     * truncated and plain cases below.
     */
    private static final DecimalValueFormat FMT_G0 = DecimalValueFormat.GROUPED.withSetFractionDigits(0);
    /**
     * Whole millions are shown as "N M"; other volumes are grouped, with cents
     * shown according to the cents display mode. Returns "-" for a missing or
     * zero volume.
     */
    public static String getVolumeString( final DecimalValue price, final int centsMode )
        {
        if ( price == null || price.signum() == 0 )
            return ZERO_VOLUME_STR ;
        
        // The place of the lowest nonzero digit decides the layout. 25,000,000 has place 7, 1,234
        // has place 0 and 1,234.5 has place -1.
        int lsdPlace = price.getLeastSignificantDigitPlace();
        
        // The division by a million is exact because the value is whole millions, so UNNECESSARY
        // rounding cannot throw. For example, 25,000,000 becomes "25 M".
        if ( lsdPlace >= 6 ) // whole millions
            return FMT_G0.format(price.divide(1000000L, RoundingMode.UNNECESSARY), new StringBuffer(), new FieldPosition(0)).append(" M").toString();
        switch ( centsMode )
            {
            case CENTS_TRUNCATED:
                return FMT_G0.format(price);
            case CENTS_ALWAYS:
                return DecimalValueFormat.MONEY_NO_UNITS.format(price);
            case CENTS_IF_PRESENT:
                // A negative digit place means the volume has a fraction, so 1,234.5 uses the
                // money format while 1,234 uses the grouped whole-number format.
                if ( lsdPlace < 0 )
                    return DecimalValueFormat.MONEY_NO_UNITS.format(price);
                return FMT_G0.format(price);
            default:
                // Any mode other than the three CENTS_ constants is rejected.
                throw new IllegalArgumentException("Unrecognized cents display mode");
            }
        }

    /**
     * Parses a volume with an optional millions ("M", "m", "mm") or
     * thousands ("K", "k") suffix.
     */
    public static DecimalValue parseVolumeString( String str )
        {
        // The suffix, with any whitespace before it, is stripped and the rest is scaled. "5M" and
        // "2.5 mm" give 5,000,000 and 2,500,000, and "3k" gives 3,000. Text with neither suffix is
        // parsed as it is.
        if (str.matches("^.*\\s*(M|mm?)$"))
            return new DecimalValue (str.replaceFirst("\\s*(M|mm?)$", "")).multiply(1000000);
        if (str.matches("^.*\\s*[Kk]$"))
            return new DecimalValue (str.replaceFirst("\\s*[Kk]$", "")).multiply(1000);
        return new DecimalValue( str );
        }



    /**
     * Appends the volume divided by the given divisor with the given number of
     * fraction digits; further digits are replaced by "+".
     *
     * @param volume amount
     * @param rate divisor
     * @param width number of fraction digits shown
     * @param buf output
     * @return position of the decimal point, or of the appended trailing space
     */
    public static int renderScaledVolume( final DecimalValue volume,
                                          final long         rate,
                                          final int          width,
                                          final StringBuffer buf   ) {
        // For a missing or zero volume, "-" and a space are appended, and the index of that space
        // is returned in place of a decimal point.
        if ( volume == null || volume.signum() == 0 )
            return buf.append("-").append(' ').length()-1;

        // The width picks the minimum number of fraction digits. The division rounds down, so a
        // scaled volume never shows more than it holds.
        DecimalValueFormat currDvf = DecimalValueFormat.MINIMUM_FRACTION_DIGITS[width];
        FieldPosition      pos     = new FieldPosition(NumberFormat.FRACTION_FIELD);
        currDvf.format( volume.divide( rate, RoundingMode.FLOOR ), buf, pos);
        // The decimal point is taken to sit just before the fraction field. All indexes here count
        // from the start of buf, including any text it held before the call.
        int dp = pos.getBeginIndex() - 1;
        // A fraction begin index of 0 gives -1 here. Then only a trailing space is appended, and
        // its index is returned.
        if ( dp < 0 ) {
            return buf.append(' ').length()-1;
        }
        else if ( buf.length() - dp - 1 > width )
            buf.replace( width != 0 ? dp + 1 + width : dp, buf.length(),
                         "+" ) ;
        else
            buf.append(' ');

        return dp;
        } // renderScaledVolume()


    // BOOK UTILITY FUNCTIONS ------------------------------------------------

    /**
     * Given the bid entries of a book, return the a volume value indicating the
     * total size available at the best bid, or null.
     */
    public static DecimalValue getVolumeAtBestBid( final Book book )
        {
        // Starts at bid index 0 and adds following entries only while their price equals that of
        // the first. Bids of 1M and 2M at 1.2345 followed by 3M at 1.2344 give 3M. The result is
        // null when there are no bids.
        DecimalValue atBid = null ;

        if ( book.getBidCount() > 0 )
            {
            BookEntry best = book.getBid( 0 ) ;
            DecimalValue bestPrice = best.getPrice() ;
            atBid = best.getSize() ;

            BookEntry other ;
            for ( int b = 1, bC = book.getBidCount() ; b < bC ; b++ )
                {
                if ( ( other = book.getBid( b ) ).getPrice()
                                            .equals( bestPrice ) )
                    atBid = atBid.add( other.getSize() ) ;
                else
                    break ;
                }
            }

        return ( atBid ) ;
        }

    /**
     * Given the offer entries of a book, return the a volume value indicating
     * the total size available at the best offer, or null.
     */
    public static DecimalValue getVolumeAtBestOffer( final Book book )
        {
        // Same walk as the bid version, over the offer side.
        DecimalValue atOffer = null ;

        if ( book.getOfferCount() > 0 )
            {
            BookEntry best = book.getOffer( 0 ) ;
            DecimalValue bestPrice = best.getPrice() ;
            atOffer = best.getSize() ;

            BookEntry other ;
            for ( int o = 1, oC = book.getOfferCount() ; o < oC ; o++ )
                {
                if ( ( other = book.getOffer( o ) ).getPrice()
                                            .equals( bestPrice ) )
                    atOffer = atOffer.add( other.getSize() ) ;
                else
                    break ;
                }
            }

        return ( atOffer ) ;
        }


    /**
     * Return the price of the first bid that has no node, or null.
     */
    public static DecimalValue getBestBidNotOurs( final Book book )
        {
        // The scan starts at index 0, so the result is the first entry in book order whose node is
        // null. Entries that carry a node are passed over.
        for ( int b = 0; b < book.getBidCount(); b++ )
            {
            final BookEntry bid = book.getBid( b ) ;
            if ( bid.getNode() == null )
                return bid.getPrice();
            }

        return null;
        }

    /**
     * Offer-side counterpart of getBestBidNotOurs, returning null when every offer has a node or
     * there are none.
     */
    public static DecimalValue getBestOfferNotOurs( final Book book )
        {
        for ( int b = 0; b < book.getOfferCount(); b++ )
            {
            final BookEntry offer = book.getOffer( b ) ;
            if ( offer.getNode() == null )
                return offer.getPrice();
            }

        return null;
        }

    /**
     * @return null if the list is empty
     */
    public static DecimalValue getTotalSize( List<BookEntry> bookEntries ) {
        // With ignoreOurs false no entries are trimmed, so the result is null only for an empty
        // list. Otherwise it is the sum of every size.
        return getTotalSize( bookEntries, false );
    }
    
    /**
     * Sums the sizes of entries 0 through tail inclusive without skipping restricted ones.
     */
    public static DecimalValue getTotalSize( List<BookEntry> bookEntries, int tail ) {
        return getTotalSize( bookEntries, tail, false );
    }
    
    public static DecimalValue getTotalSize( List<BookEntry> bookEntries, boolean ignoreOurs ) {
        // skip restricted entries at the end when ignoring our own
        int tailer = bookEntries.size() - 1; 
        // The condition reduces to ignoreOurs together with the entry being restricted, so
        // trailing restricted entries are trimmed only when ignoring our own. Restricted entries
        // are skipped in the sum anyway, so the trimming only changes the result when every entry
        // is restricted: null instead of ZERO.
        while ( tailer >= 0 && ignoreOurs && ( !ignoreOurs || bookEntries.get(tailer).isRestrictedBySelfDealRule() ) )
            tailer--;
        
        if ( tailer < 0 )
            return null;
        
        return getTotalSize( bookEntries, tailer, ignoreOurs );
    }
    
    /**
     * Sums entries 0 through tail inclusive, skipping restricted ones when ignoreOurs is set. A
     * negative tail or an empty list gives ZERO, not null.
     */
    public static DecimalValue getTotalSize( List<BookEntry> bookEntries, int tail, boolean ignoreOurs )
        {
        DecimalValue total = DecimalValue.ZERO;
        
        int idx = 0;
        for ( BookEntry bookEntry : bookEntries )
            {
            if ( idx > tail )
                break;

            if ( ! (ignoreOurs && bookEntry.isRestrictedBySelfDealRule() ) )
                total = total.add( bookEntry.getSize() );

            idx++;
            }

        return total;
        }
    

    /**
     * Adds every entry whose price equals the given price, anywhere in the list. Entries at that
     * price need not be next to each other. No match gives ZERO.
     */
    public static DecimalValue getTotalSize( List<BookEntry> bookEntries, DecimalValue price, boolean ignoreOurs )
        {
        DecimalValue total = DecimalValue.ZERO;
        
        for ( BookEntry bookEntry : bookEntries )
            {
            if ( ignoreOurs && bookEntry.isRestrictedBySelfDealRule() )
                continue;

            if ( ! bookEntry.getPrice().equals( price ) )
                continue;
            
            total = total.add( bookEntry.getSize() );
            }

        return total;
        }
    
    /**
     * Returns the price of the last entry among the first tail + 1, or null if there are none.
     */
    public static DecimalValue getLastPrice( List bookEntries, int tail ) {
        return getLastPrice( bookEntries, tail, false );
    }
    
    public static DecimalValue getLastPrice( List bookEntries, int tail, boolean ignoreOurs )
        {
        DecimalValue lastPrice = null;
        
        int idx = 0;
        for ( Object bookEntriesObj : bookEntries )
            {
            if ( idx > tail )
                break;

            BookEntry bookEntry = (BookEntry) bookEntriesObj;
            // The index is advanced before the restricted check, so skipped entries still count
            // toward tail. With tail 2 and entry 2 restricted, the price of entry 1 is returned.
            idx++;

            if ( ignoreOurs && bookEntry.isRestrictedBySelfDealRule() )
                continue;

            lastPrice = bookEntry.getPrice();
            }

        return lastPrice;
        }  

    
    /**
     * Returns true as soon as any entry is not restricted by the self-deal rule, scanning from the
     * end. An empty list gives false.
     */
    public static boolean hasHittableEntries( List list )
        {
        int idx = list.size() - 1;

        for (  /**/ ; idx >= 0 ;  /**/ )
            {
            if ( ! ((BookEntry) list.get(idx)).isRestrictedBySelfDealRule() )
                return true;
            
            idx--;
            }
        
        return false;
        }
        

    // time formatters
    
    private static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");
    
    /**
     * All four formatters use UTC and US English names. The first shows only the weekday after
     * "SPOT", while the others show the full date.
     */
    private final static Format dateFormat1 = FastDateFormat.getInstance("'SPOT' (EEE)", TZ_UTC, Locale.US),
                                dateFormat2 = FastDateFormat.getInstance("yyyy-MM-dd", TZ_UTC, Locale.US),
                                dateFormat3 = FastDateFormat.getInstance("'SPOT' (yyyy-MM-dd)", TZ_UTC, Locale.US),
                                dateFormat4 = FastDateFormat.getInstance("'FWD' (yyyy-MM-dd)", TZ_UTC, Locale.US);

    public static String getShortSettlementString( final long settlementTime,
                                                   final String settlement )
        {
        Date settlementDt = new Date(settlementTime);
        // The test needs " SPOT " with spaces on both sides and starting after index 0, so a
        // settlement string that begins with " SPOT " is formatted as a plain date.
        if ( settlement != null && settlement.indexOf(" SPOT ") > 0 )
            return dateFormat1.format(settlementDt);
        else
            return dateFormat2.format(settlementDt);
        }


    /**
     * full term description suffix for trade terms
     * @param settlementTime
     * @param settlement, treated as spot when it contains " SPOT "
     * @return e.g. "SPOT (yyyy-MM-dd)", "FWD (yyyy-MM-dd)"
     */
    public static String getSettlementString( final long settlementTime,
                                              final String settlement )
        {
        Date settlementDt = new Date(settlementTime);
        // The same spot test as the short form decides between the "SPOT" and "FWD" prefixes.
        if ( settlement != null && settlement.indexOf(" SPOT ") > 0 )
            return dateFormat3.format(settlementDt);
        else
            return dateFormat4.format(settlementDt);
        }

    // MISCELLANEOUS STRINGS -------------------------------------------------

    public static String getShortLotSizeString(final DecimalValue lot)
        {
        // Whole millions are tried before whole thousands. So 5,000,000 gives "5mm", 1,500,000
        // gives "1500k" and 250,000 gives "250k". Zero passes neither test and becomes "0mm".
        // Anything else uses the grouped format.
        if ( lot.longValue() >= 1000000 && lot.longValue() % 1000000 == 0 )
                return ( ( lot.longValue() / 1000000 ) + "mm" );
        if ( lot.longValue() >= 1000 && lot.longValue() % 1000 == 0 )
            return ( ( lot.longValue() / 1000 ) + "k" ) ;
        if (lot.signum() == 0)
                return ("0mm");

        return ( lot.toString(DecimalValueFormat.GROUPED) ) ;
        }

    /**
     * EG, USD:EUR
     */
    public static String getInstrString( final DecimalValue rate )
        {
        // Gives a name only when numerator and denominator are each a single currency to the first
        // power. The denominator comes first, so a rate in USD per EUR gives "EUR:USD". Missing or
        // compound units give "?".
        if (rate.getUnits() != null) {
            Units numUnits = rate.getUnits().getNumeratorUnits();
            Units denUnits = rate.getUnits().getDenominatorUnits();
            if (numUnits.getExponents().length == 1 && numUnits.getExponents()[0] == 1 && numUnits.getDimensions()[0] instanceof Currency &&
                    denUnits.getExponents().length == 1 && denUnits.getExponents()[0] == 1 && denUnits.getDimensions()[0] instanceof Currency)
                return ( denUnits.getDimensions()[0] + ":" + numUnits.getDimensions()[0] ) ;
        }
        return LIMIT_UNKNOWN_STR;
        }

    public static String getInstrString(final Room room, final DecimalValue rate)
      {
      // A room takes precedence over the rate, giving lot currency then quoted currency.
      if (room != null)
          {
          return (room.getLotCurrency() + ":" + room.getQuotedCurrency()) ;
          }
      if (rate != null)
          return getInstrString(rate);
      return ( LIMIT_UNKNOWN_STR ) ;
    }
    
    public static String getInstrString(final Book book, final DecimalValue rate)
      {
      if (book != null)
          {
          // A book takes precedence over the rate, using its room's lot and quoted currencies.
          return (book.getRoomValue().getLotCurrency() + ":" + book.getRoomValue().getQuotedCurrency()) ;
          }
      if (rate != null)
          return getInstrString(rate);
      return ( LIMIT_UNKNOWN_STR ) ;
    }
    
    /**
     * Return an ASCII representation of a condensed two-sided book snapshot.
     */
    public static String getAsciiBookView( Book fromBook )
        {
        return appendAsciiBookView(new StringBuffer(), fromBook).toString();
        }

    public static StringBuffer appendAsciiBookView( StringBuffer sb, Book fromBook )
        {
        // The room's display precision sets the minimum fraction digits, so every price in a
        // column has the same fraction length.
        int rateDigits = fromBook.getRoomValue().getDisplayPrecision();
        
        // Each row holds the bid and the offer at the same depth. The shorter side is padded with
        // blank cells.
        int rowCount = Math.max(fromBook.getBidCount(), fromBook.getOfferCount());
        
        // columns: bid size, integer part, fraction part, order tag, separator,
        // then the same four for the offer
        String[][] rows = new String[rowCount][9] ;

        for ( int i = 0; i < rowCount; i++)
            {
            if ( i < fromBook.getBidCount() )
                {
                BookEntry bidE = fromBook.getBid(i);
                rows[i][0] = getVolumeString( bidE.getSize(), CENTS_IF_PRESENT ) + " @ " ;
                String  bidStr = bidE.getPrice().toString(
                                                          DecimalValueFormat.DEFAULT.
                                                          withSetMinimumFractionDigits(rateDigits));
                // Splitting each price at the point lets the integer part be right-aligned and the
                // fraction left-aligned, so decimal points line up. A price with no point keeps
                // all its digits in the integer cell. The fraction cell gets three trailing spaces
                // as a gap.
                int     dotIdx = bidStr.indexOf('.');
                if ( 0 > dotIdx )
                    dotIdx = bidStr.length();

                rows[i][1] = bidStr.substring(0, dotIdx);
                rows[i][2] = bidStr.substring(dotIdx) + "   ";

                if ( bidE.getOrder() != null )
                    rows[i][3] = "[" + bidE.getOrder().getLockOrderMinor() + "/" + bidE.getNode().getLockOrderMinor() + "] " ;
                else
                    rows[i][3] = "" ;
                }
            else
                {
                // Empty bid cells still hold two spaces, so bid columns stay at least two wide.
                // Empty offer cells are left empty because the row's trailing spaces are trimmed
                // anyway.
                rows[i][2] = rows[i][1] = rows[i][0] = "  ";
                rows[i][3] = "" ;
                }
            rows[i][4] = "|";
            if ( i < fromBook.getOfferCount() )
                {
                BookEntry offrE = fromBook.getOffer(i);
                rows[i][5] = getVolumeString( offrE.getSize(), CENTS_IF_PRESENT ) + " @ " ;
                String  offrStr = offrE.getPrice().toString(
                                                            DecimalValueFormat.DEFAULT.
                                                            withSetMinimumFractionDigits(rateDigits));
                int     dotIdx = offrStr.indexOf('.');
                if ( 0 > dotIdx )
                    dotIdx = offrStr.length();

                rows[i][6] = offrStr.substring(0, dotIdx);
                rows[i][7] = offrStr.substring(dotIdx) + "   ";

                if ( offrE.getOrder() != null )
                    rows[i][8] = "[" + offrE.getOrder().getLockOrderMinor() + "/" + offrE.getNode().getLockOrderMinor() + "] " ;
                else
                    rows[i][8] = "" ;
                }
            else
                rows[i][8] = rows[i][7] = rows[i][6] = rows[i][5] = "";
            } // for

        // column widths
        int[] take = new int[9];
        // Each column's width is its longest cell over all rows.
        for ( int i = 0; i < rowCount; i++)
            for ( int cs = 0; cs < 9; cs++)
                    take[cs] = Math.max(take[cs], rows[i][cs].length());

        for ( int i = 0; i < rowCount; i++)
            {
            for ( int cs = 0; cs < 9; cs++)
                {
                // fraction and order tag columns are left-aligned, the rest right-aligned
                boolean rightAlign = cs != 2 && cs != 3 && cs != 7 && cs != 8;
                // Right-aligned cells get their padding before the text, and the first loop uses
                // up pad1px. Left-aligned cells keep pad1px for the trailing loop after the text.
                int     pad1px = 
                                 take[cs] - rows[i][cs].length();
                for (  /**/; rightAlign && pad1px > 0; pad1px--)
                    sb.append( ' ' );
                        sb.append( rows[i][cs] );
                for (  /**/; pad1px-- > 0; )
                    sb.append( ' ' );
                }

            // trim trailing spaces of the row
            int tail = sb.length();
            // Trailing padding is trimmed from each row. Rows are separated by newlines with none
            // after the last, and an empty book appends nothing.
            while (tail > 0 && sb.charAt(tail - 1) == ' ')
                {
                tail--;
                }
            sb.setLength(tail);

            if (i + 1 < rowCount)
                sb.append('\n');
            }

        return sb;
        }

    
    // VOLUME SIZE RESTRICTIONS ----------------------------------------------

    /**
     * Return one string describing the partial-fill restrictions of a book entry.
     */
    public static String getPartialFillRestrictionString( BookEntry bookEntry, DecimalValue unitsPerLot )
        {
        // All-or-none overrides any increment or minimum. If neither increment nor minimum yields
        // a string, the method returns null.
        if ( bookEntry.isAON() )
            return(AON_STR);

        String lotIncrementStr = getMatchSizeIncrementString( bookEntry, unitsPerLot );
        String lotIncrementStrMin = getMinimumMatchSizeString( bookEntry, unitsPerLot );

        if ( lotIncrementStr == null )
            return(lotIncrementStrMin);
        if ( lotIncrementStrMin == null )
            return(lotIncrementStr);

        //
        // whack MIN part if it's a lone multiplier with MOD
        //
        if ( bookEntry.getMinimumMatchSize() != null && bookEntry.getMinimumMatchSize().equals( bookEntry.getMatchSizeIncrement() ))
            return ( lotIncrementStr );

        // For example, a minimum of 5M and an increment of 1M give "5M+,1M×".
        return( lotIncrementStrMin + "," + lotIncrementStr );
        }


    /**
     * @return short string describing MOD, e.g. "5M×"
     */
    public static String getMatchSizeIncrementString( BookEntry bookEntry, DecimalValue unitsPerLot )
        {
        // extract our match increment
        DecimalValue lotIncrement = bookEntry.getMatchSizeIncrement();

        // nothing to show when the increment equals the lot size
        if ( lotIncrement == null || unitsPerLot != null && lotIncrement.compareTo(unitsPerLot) == 0 )
            return null;

        // An increment of exactly 1 is treated as no restriction, as is one equal to the lot size.
        if ( lotIncrement.compareTo(DecimalValue.ONE) == 0 )
            return null;

        int lsdigit = lotIncrement.getLeastSignificantDigitPlace();

        // Tried in order: 5,000,000 gives "5M×", 2,500,000 gives "2.5M×", and 500,000 has digit
        // place 5 but is not above a million, so it gives "500K×". 1,500 is a multiple of 500
        // above 1,000, so it gives "1½K×". 750 fits no case and gives "??×".
        if ( lsdigit >= 6 )
            return lotIncrement.longValue()/1000000L+ "M×";
        else if ( lotIncrement.longValue() > 1000000L && lsdigit == 5 )
            return DecimalValueFormat.FRACTION_DIGITS[1].format(lotIncrement.movePointLeft(6)) + "M×";
        else if ( lsdigit >= 3 )
            return lotIncrement.longValue()/1000L+ "K×";
        else if ( lotIncrement.longValue() > 1000 && lotIncrement.roundDownToMultiple(HALFK).equals(lotIncrement) )
            return lotIncrement.longValue()/1000L + "½K×";
        return "??×";
        }


    /**
     * @return short string describing MIN, e.g. "5M+"
     */
    public static String getMinimumMatchSizeString( BookEntry bookEntry, DecimalValue unitsPerLot )
        {
        
        // extract our minimum match size
        DecimalValue mimimumMatchSize = bookEntry.getMinimumMatchSize();

        // A minimum at or below the lot size, or below 1,000, is not shown.
        if ( mimimumMatchSize == null || unitsPerLot !=  null && mimimumMatchSize.compareTo(unitsPerLot) <= 0 )
            return null;

        if ( mimimumMatchSize.longValue() < 1000)
            return null;

        int lsdigit = mimimumMatchSize.getLeastSignificantDigitPlace();
        // The same ladder as the increment string with a "+" suffix. Values under 1,000 have
        // already returned, so the half-thousand case needs no lower bound: 2,500 gives "2½K+",
        // while 1,250 gives "??+".
        if ( lsdigit >= 6 )
            return mimimumMatchSize.longValue()/1000000L + "M+";
        else if ( mimimumMatchSize.longValue() > 1000000L && lsdigit == 5 )
            return DecimalValueFormat.FRACTION_DIGITS[1].format(mimimumMatchSize.movePointLeft(6)) + "M+";
        else if ( lsdigit >= 3 )
            return mimimumMatchSize.longValue()/1000L+  "K+";
        else if ( mimimumMatchSize.roundDownToMultiple( HALFK ).equals(mimimumMatchSize) )
            return mimimumMatchSize.longValue()/1000L + "½K+";
        return "??+";
        }

    } // BookUtil
