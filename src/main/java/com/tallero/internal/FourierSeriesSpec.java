/*
 * Holds one synthetic series' settings as a mutable bean, with defaults for every field except the
 * sine and cosine strings, which start null. Every field is a String or a primitive, so the
 * field-by-field copy made by clone gives an independent spec. equals and hashCode cover the same
 * ten fields, which keeps them consistent for use as map keys, as long as a spec is not changed
 * while it is used as one.
 */
package com.tallero.internal;

import com.sydatro.xml.DOMRecreatable;
import com.sydatro.xml.XMLUtil;

/**
 * Suppresses the package-visible-field inspection for the class.
 */
@SuppressWarnings("PackageVisibleField")
public class FourierSeriesSpec implements DOMRecreatable, Cloneable
{
    private String      _contrib    = "-";
    private String      _symbol     = "USDXTS";
    private String      _spread     = "0.0003";
    private String      _tick       = "0.00001";
    /**
     * Milliseconds added to the aligned cycle start in FourierQuoteSource, which shifts every tick
     * of each cycle.
     */
    private int         _initialDelay = 0;
    private int         _sampleTime = 10;
    /**
     * In milliseconds, since FourierQuoteSource uses it as a modulus of
     * System.currentTimeMillis(); it must not be zero.
     */
    private long        _cycleTime  = 120000L;
    private String      _base       = "1.00000";
    /**
     * Null by default; equals and hashCode treat null as a value of its own.
     */
    private String      _sines      = null;
    private String      _cosines    = null;



    @Override
    public FourierSeriesSpec clone()
    {
        try
        {
            // Object.clone cannot throw here because the class implements Cloneable.
            return (FourierSeriesSpec) super.clone();
        }
        catch( CloneNotSupportedException e )   { throw new RuntimeException( e ); /* impossible */ }
    }




    //----------------------------------------------------------------------
    // implement Recreatable

    public String getContrib()                  { return _contrib; }
    /**
     * Setters store values as given, with no validation or parsing; bad numeric strings surface
     * wherever the spec is consumed.
     */
    public void setContrib( String contrib )    { _contrib = contrib; }
    
	public String getSymbol()                   { return _symbol; }
	public void setSymbol( String symbol )      { _symbol = symbol; }
    
	public String getSpread()                   { return _spread; }
	public void setSpread( String spread )      { _spread = spread; }
    
	public String getTick()                     { return _tick; }
	public void setTick( String tick )          { _tick = tick; }
    
	public int getInitialDelay()                    { return _initialDelay; }
	public void setInitialDelay( int initialDelay ) { _initialDelay = initialDelay; }
    
	public int getSampleTime()                      { return _sampleTime; }
	public void setSampleTime( int sampleTime )     { _sampleTime = sampleTime; }
    
	public long getCycleTime()                      { return _cycleTime; }
	public void setCycleTime( long cycleTime )      { _cycleTime = cycleTime; }
    
	public String getBase()                         { return _base; }
	public void setBase( String base )              { _base = base; }
    
	public String getSines()                        { return _sines; }
	public void setSines( String sines )            { _sines = sines; }
    
	public String getCosines()                      { return _cosines; }
	public void setCosines( String cosines )        { _cosines = cosines; }



    //----------------------------------------------------------------------

    @Override
    public String toString()
    {
        // Renders the spec through XMLUtil.toDebugString with an argument of 2.
        return XMLUtil.toDebugString( this, 2 );
    }




    //----------------------------------------------------------------------

    @Override
    public boolean equals( final Object o )
    {
        if( this == o ) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain spec.
        if( o == null || getClass() != o.getClass() ) return false;

        final FourierSeriesSpec that = (FourierSeriesSpec) o;

        // Primitive fields are compared first, then the nullable strings, with null equal only to
        // null.
        if( _cycleTime != that._cycleTime )
            return false;
        if( _initialDelay != that._initialDelay )
            return false;
        if( _sampleTime != that._sampleTime )
            return false;
        if( _base != null ? !_base.equals( that._base ) : that._base != null )
            return false;
        if( _contrib != null ? !_contrib.equals( that._contrib ) : that._contrib != null )
            return false;
        if( _cosines != null ? !_cosines.equals( that._cosines ) : that._cosines != null )
            return false;
        if( _sines != null ? !_sines.equals( that._sines ) : that._sines != null )
            return false;
        if( _spread != null ? !_spread.equals( that._spread ) : that._spread != null )
            return false;
        if( _symbol != null ? !_symbol.equals( that._symbol ) : that._symbol != null )
            return false;
        if( _tick != null ? !_tick.equals( that._tick ) : that._tick != null )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines all ten fields with the multiplier 31, in declaration order, so equal specs
        // always hash alike.
        int result = _contrib != null ? _contrib.hashCode() : 0;
        result = 31 * result + (_symbol != null ? _symbol.hashCode() : 0);
        result = 31 * result + (_spread != null ? _spread.hashCode() : 0);
        result = 31 * result + (_tick != null ? _tick.hashCode() : 0);
        result = 31 * result + _initialDelay;
        result = 31 * result + _sampleTime;
        // Folds the 64-bit cycle time into an int by XORing its high and low halves.
        result = 31 * result + (int) (_cycleTime ^ (_cycleTime >>> 32));
        result = 31 * result + (_base != null ? _base.hashCode() : 0);
        result = 31 * result + (_sines != null ? _sines.hashCode() : 0);
        result = 31 * result + (_cosines != null ? _cosines.hashCode() : 0);
        return result;
    }
}
