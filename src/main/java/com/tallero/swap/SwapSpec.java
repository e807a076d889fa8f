/*
 * Holds a swap's date specification as one encoded long plus a matching display string, in three
 * kinds told apart by the long's range: 0 is spot, values from 1 up to below 2^32 are a single
 * forward day count, and values from 2^32 up are read as a near/far pair through Day.dayPairFirst
 * and dayPairSecond. Each constructor sets both fields, and equals and hashCode use the long only.
 */
package com.tallero.swap;

import com.sydatro.util.Day;
import com.sydatro.util.Immutable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SwapSpec
    implements Immutable
{

    /**
     * Built through the long constructor with 0, so isSpot is true and the string form is null.
     */
    public static final SwapSpec SPOT = new SwapSpec( 0 );

    /**
     * Forward text is exactly eight digits; swap text is two eight-digit groups split by a slash,
     * as in 20111102/20111116.
     */
    private static final Pattern FORWARD_PATTERN = Pattern.compile( "^([0-9]{8})$" );
    private static final Pattern SWAP_PATTERN = Pattern.compile( "^([0-9]{8})/([0-9]{8})$" );

    /************************************************************************/

    private String _stringForm;
    private long _longValue;

    /************************************************************************/

    /**
     * <p>
     * Constructor.
     * </p>
     * <b>For Standard Forward</b>
     */
    public SwapSpec( Day thatDay )
    {
        _stringForm = thatDay.getYMD( null );
        _longValue = thatDay.getDayCount();
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * <b>For swap forwards</b>
     */
    public SwapSpec( Day nearDay, Day farDay )
    {
        _stringForm = nearDay.getYMD( null ) + "/" + farDay.getYMD( null );
        _longValue = Day.encodeDayPair( nearDay, farDay );
    }

    /**
     * <p>
     * Constructor from the encoded long value.
     * </p>
     */
    public SwapSpec( long encodedNumber )
    {
        _longValue = encodedNumber;
        // Picks the string from the long's range; a value outside all three ranges, such as -1, is
        // kept as its decimal digits.
        if ( isSpot() )
        {
            _stringForm = null;
        }
        else if ( isForward() )
        {
            _stringForm = getForwardDay().getYMD( null );
        }
        else if ( isSwap() )
        {
            _stringForm = getSwapNearDay().getYMD( null ) + "/" + getSwapFarDay().getYMD( null );
        }
        else
        {
            _stringForm = String.valueOf( encodedNumber );
        }

    }

    /**
     * <p>
     * Constructor from the string form.
     * </p>
     * <p>
     * String form - null or "SPOT", "20111115", "20111102/20111116". An
     * unparsable form gives a long value of -1.
     * </p>
     */
    public SwapSpec( String stringForm )
    {
        if ( stringForm == null || stringForm.equals( "SPOT" ) )
        {
            _stringForm = null;
            _longValue = 0;
        }
        else
        {
            _stringForm = stringForm;
            try
            {
                Matcher matcher = FORWARD_PATTERN.matcher( stringForm );
                if ( matcher.matches() )
                {
                    _longValue = Day.parseYMD( matcher.group( 1 ), "" ).getDayCount();
                }
                else
                {
                    matcher = SWAP_PATTERN.matcher( stringForm );
                    // The match result is not checked: if the text fits neither pattern, group(1)
                    // throws, the catch below sets the long to -1, and the string keeps the raw
                    // input.
                    matcher.matches();
                    _longValue = Day.encodeDayPair( Day.parseYMD( matcher.group( 1 ), "" ), Day.parseYMD( matcher.group( 2 ), "" ) );
                }
            }
            catch ( Exception x )
            {
                _longValue = -1;
            }
        }
    }

    public boolean isSpot()
    {
        return _longValue == 0;
    }

    public boolean isForward()
    {
        // Example: a day count of 15000 is above 0 and below 0x100000000, so it is a forward; -1
        // from failed parsing is neither forward, swap nor spot.
        return _longValue > 0 && _longValue < 0x100000000L;
    }

    public boolean isSwap()
    {
        return _longValue >= 0x100000000L;
    }

    public Day getForwardDay()
    {
        return isForward() ? Day.valueOf( (int) _longValue ) : null;
    }

    public Day getSwapNearDay()
    {
        return isSwap() ? Day.dayPairFirst( _longValue ) : null;
    }

    public Day getSwapFarDay()
    {
        return isSwap() ? Day.dayPairSecond( _longValue ) : null;
    }

    public long longValue()
    {
        return _longValue;
    }

    public String getStringForm()
    {
        return _stringForm;
    }

    public String toShortString()
    {
        // Any value that is neither spot nor forward, including -1, is labelled SWAP.
        return (isSpot() ? "SPOT" : ((isForward() ? "FWD:" : "SWAP:") + _stringForm));
    }

    @Override
    public String toString()
    {
        return _stringForm == null ? "SwapSpec.SPOT" : "SwapSpec[" + _stringForm + "]";
    }

    @Override
    public boolean equals( Object oThat )
    {
        // Only the long is compared, so the string form never affects equality.
        return this == oThat || oThat instanceof SwapSpec && ((SwapSpec) oThat).longValue() == longValue();

    }

    @Override
    public int hashCode()
    {
        // Folds both halves of the long: for a forward of 5 the high half is 0, giving 37 * 5 =
        // 185.
        return 37 * (int) _longValue + (int) (_longValue >>> 32);
    }

}
