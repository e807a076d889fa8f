/*
 * Emits synthetic bid/ask quotes for each configured series by running one SeriesState per spec on
 * a LimitedPoolExecutor created with a limit of 1. setEnabled changes the state under the source's
 * lock and starts a run chain for each series not already chained. Each run emits the quote that
 * is due, steps to the next waveform tick, and reschedules itself with executeLater. A run that
 * finds the source disabled resets its position and does not reschedule, which ends the chain.
 * _enabled, _enableCount and each series' _chained flag are shared between setEnabled and run, and
 * are read or written only while holding the source's monitor.
 */
package com.tallero.internal;

import com.tallero.util.AbstractExternalQuoteSource;
import com.tallero.util.ExternalQuoteSource;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.Executor;
import com.sydatro.util.LimitedPoolExecutor;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 *  A fake quote generator that produces a quote feed from synthesized
 * Fourier waveforms, one per configured series.
 */
@SuppressWarnings({"RawUseOfParameterizedType"})
public class FourierQuoteSource extends AbstractExternalQuoteSource
		implements DOMCustomRecreatable, Disposable
{
	// Property name used when setEnabled fires its change event.
	public static String PROPERTY_ENABLED = "enabled";

	private static final int SPLIT_TIME_CAPACITY = 10;

    // Every series' runs are submitted here, both the first run and each rescheduled one.
    private final Executor              _executor    = new LimitedPoolExecutor(1);
    private final FourierSeriesSpec[]   _specs;
    // Index-aligned with _specs: _seriesState[i] drives _specs[i].
    private final SeriesState[]         _seriesState;

    private boolean _enabled;
    // Counts the enables, so a chain that outlived a disable starts a fresh cycle on its next run.
    private int     _enableCount;




	// Builds each series' waveform at construction time, in SeriesState, so a bad spec fails here
	// rather than on enable.
	public FourierQuoteSource( final Collection<FourierSeriesSpec> specs )
	{
		_specs = specs.toArray( new FourierSeriesSpec[specs.size()] );
		_seriesState = new SeriesState[_specs.length];

		for( int i=0; i<_specs.length; ++i )
			_seriesState[i] = new SeriesState( _specs[i] );
	}






	// Each remaining element is decoded either as a whole FourierSeriesSpec array, when its tag is
	// seriesConfigArray, or otherwise as a single spec. Specs are collected in document order.
	public static FourierQuoteSource decodeFromElement(
			final DOMDecoder decoder, final DOMDecoder.ElementList contents )
	{
        final ArrayList<FourierSeriesSpec>  specs = new ArrayList<FourierSeriesSpec>();

        for( final Element element : contents.getRemainingElements() )
		{
            if( "seriesConfigArray".equals( element.getTagName() ))
                specs.addAll( Arrays.asList( (FourierSeriesSpec[]) decoder.decode( element, FourierSeriesSpec[].class )));
            else
    			specs.add( (FourierSeriesSpec) decoder.decode( element, FourierSeriesSpec.class ) );
		}
		// Clears the element list once every element has been decoded into specs.
		contents.removeAll();

		return new FourierQuoteSource( specs );
	}



	// No default element name is supplied; the caller decides the name.
	public String defaultElementName()  { return null; }

	// Writes each spec as a "spec" child. On decoding, any tag other than seriesConfigArray is
	// read as a single spec, so this output decodes back to the same list.
	public void encodeToElement( final DOMEncoder encoder, final Element e )
	{
		for( final FourierSeriesSpec spec : _specs )
		{
			Element child = encoder.encode( "spec", FourierSeriesSpec.class, spec );
			e.appendChild( child );
		}
	}



	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	// implement Disposable

	/**
	 * Stops quote generation and disconnects.
	 */
	public void dispose() { setEnabled( false );  disconnect(); }



	//----------------------------------------------------------------------

	public synchronized boolean isEnabled()   { return _enabled; }

	public void setEnabled( final boolean enabled )
	{
        // The check and the set happen together under the lock, so only a real change goes on to
        // schedule work or fire an event. A second setEnabled(true) does not add another run chain
        // per series, nor does an enable that comes before a disabled chain's last run.
        final boolean[] start = new boolean[_seriesState.length];
        synchronized( this ) {
            if( enabled == _enabled )
                return;
            _enabled  = enabled;
            if( enabled ) ++_enableCount;
            // Only series without a live chain get a new one. A series still chained from before a
            // disable picks up the new _enableCount on its next run and restarts its cycle.
            for( int i=0; i<_seriesState.length; ++i )
                if( enabled && !_seriesState[i]._chained )
                    start[i] = _seriesState[i]._chained = true;
        }

		// Executors are called outside the lock, using the start flags captured inside it.
		if( enabled )
		{
            for( int i=0; i<_seriesState.length; ++i )
                if( start[i] )
                    _executor.execute( _seriesState[i] );
			setFresh( true );
		}
		else setFresh( false );

		// Only reached on a real change, so the old value is always the opposite of the new one.
		_propertyChangeSupport.firePropertyChange( PROPERTY_ENABLED, !enabled, enabled );
	}

    // Apart from _chained, its mutable fields are read and written only by run and the
    // constructor.
    private class SeriesState implements Runnable
    {
        private final LoggingContext   log;

        private final FourierSeriesSpec _spec;
        private final FourierWaveform   _waveform;
        private final DateFormat        _timestampFmt;
        private final LoggingContext    _timingLog;
        /**
         * Zero means no cycle is running, which forces run to align a new one.
         */
        private long                    _currentCycleStart;
        
        /**
         * Absolute millisecond time of the next quote; index 0 is due at the cycle start.
         */
        private long                    _nextOutputTime;
        private int                     _nextIndex;
        /**
         * The _enableCount value this cycle was started under; a mismatch means a re-enable
         * happened since.
         */
        private int                     _cycleEnableCount;
        // Guarded by the source: true while a run of this series is queued, scheduled or running.
        private boolean                 _chained;


        SeriesState( final FourierSeriesSpec spec )
        {
            log                     = LoggingContext.Factory.create( getClass(), spec.getSymbol() );
            _spec                   = spec;
            _waveform               = new FourierWaveform( _spec );
            // Formats timestamps as 17 digits in UTC, down to the millisecond.
            _timestampFmt           = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
            _timestampFmt.setTimeZone( TimeZone.getTimeZone( "UTC" ));

            _timingLog              = LoggingContext.Factory.create( "TIMING." + spec.getSymbol() );
            _timingLog.setLayoutHint( LoggingContext.LAYOUT_HINT_NO_METHOD_IN_MESSAGE );

            if( log.isDebugEnabled() )
            {
                final int length = _waveform.midPrices.length;
                
                final StringBuilder bld = new StringBuilder("<init>: synthesized waveform with ")
                        .append(length).append(" ticks, p(t) =");
                for( int i=0; i<length; i++ )
                    bld.append(" (").append(_waveform.priceChangeTimes[i])
                        .append(",").append(_waveform.midPrices[i]).append(")");
                log.debug(bld);
            }
        }



        //----------------------------------------------------------------------

        public void run()
        {
            log.debugCall("run");

            // Once disabled, the state is reset and nothing is rescheduled, so the chain ends. The
            // next enable starts a fresh cycle, also when it came before this run.
            final boolean enabled;
            final int     enableCount;
            synchronized( FourierQuoteSource.this ) {
                // Copying _enabled into _chained in one step means a run that sees the source
                // disabled also clears the chain flag, so the next setEnabled(true) starts a new
                // chain.
                enabled = _chained = _enabled;
                enableCount = _enableCount;
            }
            if( !enabled )
            {
                _currentCycleStart  = 0;
                _nextOutputTime     = 0;
                _nextIndex          = 0;
            }
            else
            {
                final long now = System.currentTimeMillis();
                // A new cycle starts when none is running or when the source was re-enabled since
                // this cycle began.
                if( _currentCycleStart == 0 || _cycleEnableCount != enableCount )
                {
                    _cycleEnableCount   = enableCount;
                    // Aligns the cycle to a multiple of the cycle time, then adds the initial
                    // delay. For example, with cycle time 120000, now = 1000250000 and initial
                    // delay 0, now % 120000 = 50000, so the start is 1000200000. That is already
                    // past, so the first quote is due immediately. getCycleTime() of 0 would throw
                    // ArithmeticException here.
                    _currentCycleStart  = now - (now % _spec.getCycleTime()) + _spec.getInitialDelay();
                    _nextOutputTime     = _currentCycleStart;
                    _nextIndex          = 0;
                }

                // When the quote is not yet due, nothing is emitted and the run only reschedules.
                if( now >= _nextOutputTime )
                {
                    final Quote q = new Quote();
                    // The timestamp is the scheduled output time, not the time the quote was
                    // built.
                    q.tstamp   = _timestampFmt.format( new Date( _nextOutputTime ));
                    q.symbol   = _spec.getSymbol();
                    q.contrib  = _spec.getContrib();
                    // bidPrices and askPrices are read at the same _nextIndex used with
                    // priceChangeTimes, so all three arrays must cover the same ticks.
                    q.bid      = _waveform.bidPrices[_nextIndex].toString();
                    q.ask      = _waveform.askPrices[_nextIndex].toString();

                    // Only when trace is on are the three split times recorded around delivery and
                    // logged.
                    if( _timingLog.isTraceEnabled() )
                    {
                        q.splitTimeLog.append( "quoteScheduled",  _nextOutputTime );
                        q.splitTimeLog.append( "quoteCreated",    System.currentTimeMillis() );
                        fireExternalQuoteReceived( q );
                        q.splitTimeLog.append( "quoteSent",       System.currentTimeMillis() );
                        _timingLog.trace( q.splitTimeLog );
                    }
                    else
                        fireExternalQuoteReceived( q );

                    ++_nextIndex;
                    // After the last tick, the next cycle begins exactly one cycle time later,
                    // rather than being realigned to the clock.
                    if( _nextIndex >= _waveform.priceChangeTimes.length )
                    {
                        _currentCycleStart += _spec.getCycleTime();
                        _nextOutputTime = _currentCycleStart;
                        _nextIndex = 0;
                    }
                    else
                        _nextOutputTime = _currentCycleStart + _waveform.priceChangeTimes[_nextIndex];
                }

                // reschedule for the next output time
                final int delay = (int) (_nextOutputTime - System.currentTimeMillis());
                // The delay can be zero or negative when the run is behind schedule.
                _executor.executeLater( this, delay );
                if( log.isDebugEnabled() )
                    log.debug("run: wake up again in " + delay + " ms");
            }
        }
    }





	/////////////////////////////////////////////////////////////////////////
	//
	//  Quote
	//
	//////////////////////////////////////////////////////////////////////////

	private static class Quote implements ExternalQuoteSource.UnparsedQuote
	{
		/**
		 * Filled in by SeriesState.run just before delivery.
		 */
		String  tstamp;
		String  symbol;
		String  contrib;
		String  bid;
		String  ask;

		/**
		 * Sized by SPLIT_TIME_CAPACITY; run appends three entries when timing trace is on.
		 */
		final SplitTimeLog splitTimeLog = new SplitTimeLog( SPLIT_TIME_CAPACITY );

		Quote() {}

		public String getTimeStamp()    { return tstamp; }
		public String getSymbol()       { return symbol; }
		public String getContributor()  { return contrib; }
		public String getBid()          { return bid; }
		public String getAsk()          { return ask; }

		public SplitTimeLog getSplitTimeLog()   { return splitTimeLog; }

		@Override
		public String toString()
		{
				// For example, "<tstamp> USDXTS 1.00000/1.00030 -": the bid and ask separated by a
				// slash.
				return tstamp + " " + symbol + " " + bid + "/" + ask + " " + contrib;
		}
	}

}
