/*
 * Prices a six-currency dollar index from live quotes, shows it as a Swing table, and places one
 * order per component currency. Quote, order-manager, timer and trading-calendar events reach the
 * model through one weakly referencing forwarder. Quote events wipe every cached cell. Cells are
 * then computed lazily on read: per-pair prices come from the subscriptions, the index price from
 * those prices, and the per-row amounts from the index price. Sending is guarded by `_busy`,
 * `_sending` and `_cancelRequested` under the model's monitor. Orders go out on the caller's
 * thread or a pool thread, and `waitForFills` blocks on the same monitor until every component
 * fills or the busy flag is cleared. `dispose` undoes the constructor's registrations.
 */
package com.tallero.utilx;

import com.tallero.book.Book;
import com.tallero.book.BookEntry;
import com.tallero.book.MarketDataKey;
import com.tallero.util.OrderMgr;
import com.tallero.util.SymbolUtil;
import com.tallero.util.TradingCalendar;
import com.sydatro.client.Session;
import com.sydatro.client.SessionImpl;
import com.sydatro.gui.Disposable;
import com.sydatro.gui.TableColumnAutoSizingPolicy;
import com.sydatro.log.LoggingContext;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.Units;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.util.ThreadPool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * Encapsulates the execution logic for the US dollar index
 * ("USDX").<p>
 *
 * This index uses geometric weighting, so the interbank notional
 * amounts depend on the current market rates.  The index
 * values are computed using a simple geometric weighting formula.
 * 
 */
public class USDXModel extends AbstractTableModel implements BasketTableModel, TableColumnAutoSizingPolicy, Disposable
{
  protected final LoggingContext log = LoggingContext.Factory.create( getClass() );

  /**
   * Component count; it sizes every per-row array, and `waitForFills` compares the filled-order
   * count against it.
   */
  private static final int NUM_ROWS = 6;

  /**
   * Target weights.
   */
  protected final BasketComponent[] _components;

  /**
   * Market data subscriptions, one per spot component.
   */
  protected final MarketDataSubscription[] _spotSubscriptions;

  /**
   * Market data subscriptions, one per swap.
   */
  protected final MarketDataSubscription[] _swapSubscriptions;

  /**
   * Spot valuation dates (cached).
   */
  protected final Day[] _spotDays;

  /**
   * Forward valuation day for each component based on
   * the current tenor (cached).
   */
  protected final Day[] _forwardDays;

  /**
   * Units used as the basket units.
   */
  private final Units USD = Units.get( Currency.get( "USD" ) );

  /**
   * The constructor casts the given session to this type, so any other Session implementation
   * fails there; the concrete type is needed for the task-bundling switch used while sending.
   */
  private final SessionImpl _session;
  private final OrderMgr _orderMgr;
  /**
   * A single forwarder instance is registered with every event source, so `dispose` and the
   * forwarder itself can remove exactly that instance again.
   */
  private final WeakListener _fwd;

  /**
   * Scales the user's trade size; a trade size of 5 means 5 × 1000 = 5000 index units when amounts
   * are computed.
   */
  protected final double _tradeUnit = 1000;

  /**
   * Starts null, so the constructor opens the swap subscriptions with a null tenor, and the value
   * days stay unset until `setTenor` or a calendar change runs `updateDerivedValues`.
   */
  private String _tenor = null;
  protected double _tradeSize;
  protected int _orderSpacing;
  protected int _refreshInterval;
  /**
   * Exists only while the refresh interval is non-zero; with interval zero, repaints happen
   * synchronously from `markAsDirty`.
   */
  private Timer _refreshTimer;
  /**
   * Set whenever caches are wiped and cleared once a table-changed event has been fired, so timer
   * ticks without new data do nothing.
   */
  private boolean _componentsDirty;

  private CacheRow[] _rowCache = new CacheRow[ NUM_ROWS ];
  /**
   * Four-slot caches indexed by side + (fwd ? 2 : 0): spot side 0, spot side 1, forward side 0,
   * forward side 1; null means the array must be rebuilt.
   */
  private DecimalValue[] _indexPriceCache = null;
  private DecimalValue[] _indexAmountCache = null;

  /**
   * `_busy` spans a whole basket from send to completion, `_sending` only the period in which
   * orders are still being created, and `_cancelRequested` stops further order creation; all three
   * are read and written under the model's monitor.
   */
  private boolean _busy;
  private boolean _sending;
  private boolean _cancelRequested;
  /**
   * Holds only components for which an order entry was actually created; `waitForFills` clears it
   * when the basket completes.
   */
  private final Map<BasketComponent,OrderMgr.Entry> _activeOrdersByComponent
    = new HashMap<BasketComponent,OrderMgr.Entry>();

  /**
   * Constructs a new USDXModel.  If mgr is null, the user
   * interface that uses the model will not be allowed to
   * enter orders.
   */
  public USDXModel( Session session, OrderMgr mgr )
  {
    _session = ( SessionImpl )session;
    _fwd = new WeakListener( this );

    // Default weights
    _components = new BasketComponent[ NUM_ROWS ];
    // Each component gives the currency code, its weight, the pair symbol and two further
    // integers; the six weights add up to exactly 1.000 (0.576+0.136+0.119+0.091+0.042+0.036).
    _components[ 0 ] = new BasketComponent( "EUR", 0.576, "EURUSD", -5, -4 );
    _components[ 1 ] = new BasketComponent( "JPY", 0.136, "USDJPY", -3, -2 );
    _components[ 2 ] = new BasketComponent( "GBP", 0.119, "GBPUSD", -5, -4 );
    _components[ 3 ] = new BasketComponent( "CAD", 0.091, "USDCAD", -5, -4 );
    _components[ 4 ] = new BasketComponent( "SEK", 0.042, "USDSEK", -5, -4 );
    _components[ 5 ] = new BasketComponent( "CHF", 0.036, "USDCHF", -5, -4 );

    for( int i = 0; i < NUM_ROWS; i++ )
    {
      // Each cache row copies its component's currency and weight, so the components must be built
      // first.
      _rowCache[ i ] = new CacheRow( _components[ i ].ccy, _components[ i ].weight );
    }

    _spotSubscriptions = new MarketDataSubscription[ NUM_ROWS ];
    _swapSubscriptions = new MarketDataSubscription[ NUM_ROWS ];
    _spotDays = new Day[ NUM_ROWS ];
    _forwardDays = new Day[ NUM_ROWS ];

    for( int i = 0; i < NUM_ROWS; i++ )
    {
      // Spot subscriptions are shared instances, so `dispose` only removes this model's listener
      // from them and never disconnects them, unlike the privately created swap subscriptions.
      _spotSubscriptions[ i ] =
        MarketDataSubscription.getSharedInstance( _session,
          MarketDataKey.getSpotKey( _components[ i ].symbol ) );
      _spotSubscriptions[ i ].addBBOListener( _fwd );
    }

    // `_tenor` is still null at this point, so the first swap keys are built with a null tenor.
    startSwapSubscriptions();

    _orderMgr = mgr;
    if( _orderMgr != null )
    {
      _orderMgr.addOrderMgrListener( _fwd );
    }

    // Any calendar property change recomputes the value days through the forwarder.
    TradingCalendar.getInstance().addPropertyChangeListener( _fwd );
  }


  /**
   * Looks up the spot and tenor value days of every pair from the trading calendar. It then wipes
   * all cached cells, because forward prices depend on those days. When the refresh interval is
   * zero, `markAsDirty` already fires a table change of its own before the explicit one below.
   */
  private void updateDerivedValues()
  {
    for( int i = 0; i < NUM_ROWS; i++ )
    {
      Currency ccy1 = SymbolUtil.getFirstCurrencyOf( _components[ i ].symbol );
      Currency ccy2 = SymbolUtil.getSecondCurrencyOf( _components[ i ].symbol );

      _spotDays[ i ] = TradingCalendar.getInstance().getValueDay( ccy1, ccy2, TradingCalendar.SPOT );
      _forwardDays[ i ] = TradingCalendar.getInstance().getValueDay( ccy1, ccy2, _tenor );
    }

    markAsDirty();
    fireTableDataChanged();
    return;
  }


  /**
   * Builds fresh, unshared swap subscriptions keyed by the current `_tenor`, so `_tenor` must
   * already hold the new value when this runs.
   */
  private void startSwapSubscriptions()
  {
    for( int i = 0; i < NUM_ROWS; i++ )
    {
      _swapSubscriptions[ i ] =
        new MarketDataSubscription( _session, MarketDataKey.getSwapKey( _components[ i ].symbol, _tenor ) );
      _swapSubscriptions[ i ].addBBOListener( _fwd );
    }
    return;
  }


  /**
   * Detaches from and disconnects the subscriptions currently in the array; it must run before
   * `_tenor` changes and before `startSwapSubscriptions` overwrites the array.
   */
  private void stopSwapSubscriptions()
  {
    for( int i = 0; i < NUM_ROWS; i++ )
    {
      _swapSubscriptions[ i ].removeBBOListener( _fwd );
      _swapSubscriptions[ i ].disconnect();
    }

    return;
  }


  /**
   * Reverses each registration the constructor made and stops the refresh timer; spot
   * subscriptions are left connected because they are shared.
   */
  public void dispose()
  {
    log.debugCall( "dispose" );

    if( _orderMgr != null )
    {
      _orderMgr.removeOrderMgrListener( _fwd );
    }

    TradingCalendar.getInstance().removePropertyChangeListener( _fwd );

    for( int i = 0; i < NUM_ROWS; i++ )
    {
      _spotSubscriptions[ i ].removeBBOListener( _fwd );
    }

    stopSwapSubscriptions();

    if( _refreshTimer != null )
    {
      _refreshTimer.stop();
      _refreshTimer = null;
    }

    return;
  }


  /**
   * Cleanup also runs when the model is garbage collected, which is possible while it is still
   * registered because every source holds only the weakly referencing forwarder.
   */
  protected void finalize() throws Throwable
  {
    log.debugCall( "finalize" );
    dispose();
    super.finalize();
    return;
  }


  /**
   * True only when each of the six spot subscriptions reports fresh; the first stale one ends the
   * scan.
   */
  public boolean isSpotFresh()
  {
    for( int i = 0; i < NUM_ROWS; i++ )
    {
      if( !_spotSubscriptions[ i ].isFresh() )
      {
        return false;
      }
    }

    return true;
  }


  public boolean isForwardFresh()
  {
    for( int i = 0; i < NUM_ROWS; i++ )
    {
      if( !_swapSubscriptions[ i ].isFresh() )
      {
        return false;
      }
    }

    return true;
  }


  public String getBasketName()
  {
    return "USDX";
  }


  public String getBasketDescription()
  {
    return
      "<html>USDX index; uses geometric weighting so<br>component amounts depend on the current<br>market rates</html>";
  }


  public BasketType getBasketType()
  {
    return BasketType.USDX;
  }


  public Units getBasketUnits()
  {
    return USD;
  }


  public DecimalValueFormat getBasketPriceFormat()
  {
    // Index prices are shown with three fraction digits.
    return DecimalValueFormat.FRACTION_DIGITS[ 3 ];
  }


  public double getMultiplier()
  {
    return getBasketType().getMultiplier();
  }


  public double getTradeUnit()
  {
    return _tradeUnit;
  }


  public double getTradeSize()
  {
    return _tradeSize;
  }


  public void setTradeSize( double size )
  {
    // `Double.compare` treats NaN as equal to NaN and 0.0 as different from -0.0, so only a real
    // change wipes the caches.
    if( Double.compare( _tradeSize, size ) != 0 )
    {
      _tradeSize = size;
      markAsDirty();
    }

    return;
  }


  public String getTenor()
  {
    return _tenor;
  }


  public void setTenor( String tenor )
  {
    // A null tenor falls back to spot, so `_tenor` is never set back to null here.
    if( tenor == null )
    {
      tenor = TradingCalendar.SPOT;
    }

    // The order matters: stop the old swap subscriptions, store the tenor, recompute value days,
    // then subscribe with the new tenor.
    if( !tenor.equals( _tenor ) )
    {
      stopSwapSubscriptions();
      _tenor = tenor;
      updateDerivedValues();
      startSwapSubscriptions();
    }

    return;
  }


  public Day getMinSpotDay()
  {
    return getMinDay( _spotDays );
  }


  public Day getMinForwardDay()
  {
    return getMinDay( _forwardDays );
  }


  /**
   * Finds the minimum value in an array of days, but
   * honoring null values, which are considered to be
   * infinity because they indicate that a component
   * currency pair does not yet have a known value day.
   */
  private Day getMinDay( Day[] days )
  {
    // Worked example for [null, D2, D1] with D1 before D2: min becomes null, then D2, then D1.
    // Leading nulls are overwritten and later nulls are skipped, so null comes back only when
    // every entry is null.
    Day min = null;

    for( Day day : days )
    {
      min = ( min == null ||
              ( day != null && day.compareTo( min ) < 0 ) ) ? day : min;
    }

    return min;
  }


  public int getRefreshInterval()
  {
    return _refreshInterval;
  }


  public void setRefreshInterval( int interval )
  {
    // Rebuilds the timer only on an actual change. Zero leaves no timer at all, and `markAsDirty`
    // then repaints at once.
    if( _refreshInterval != interval )
    {
      _refreshInterval = interval;

      if( _refreshTimer != null )
      {
        _refreshTimer.stop();
        _refreshTimer = null;
      }

      if( _refreshInterval != 0 )
      {
        // The Swing timer calls the forwarder's `actionPerformed` on the event thread. Coalescing
        // merges queued ticks when painting falls behind.
        _refreshTimer = new Timer( _refreshInterval, _fwd );
        _refreshTimer.setRepeats( true );
        _refreshTimer.setCoalesce( true );
        _refreshTimer.start();
      }
    }

    return;
  }


  public int getOrderSpacing()
  {
    return _orderSpacing;
  }


  public void setOrderSpacing( int spacing )
  {
    // Read when a basket starts: 0 sends all orders on the caller with task bundling, 1 sends them
    // on the caller without bundling, and larger values send them from a pool thread this many
    // milliseconds apart.
    _orderSpacing = spacing;
    return;
  }


  public BasketComponent getComponent( int index )
  {
    return _components[ index ];
  }


  public DecimalValue latestIndexPrice( int side, boolean fwd )
  {
    // All four index prices are computed together on the first request after invalidation. A null
    // result stays cached in its slot until the next `markAsDirty`.
    if( _indexPriceCache == null )
    {
      _indexPriceCache =
        new DecimalValue[]
        {
          computeIndexPrice( 0, false ),
          computeIndexPrice( 1, false ),
          computeIndexPrice( 0, true ),
          computeIndexPrice( 1, true )
        };
    }

    // Example: side 1 with fwd true reads slot 1 + 2 = 3.
    return _indexPriceCache[ side + ( fwd ? 2 : 0 ) ];
  }


  public DecimalValue latestIndexAmount( int side, boolean fwd )
  {
    if( _indexAmountCache == null )
    {
      _indexAmountCache =
        new DecimalValue[]
        {
          computeIndexAmount( 0, false ),
          computeIndexAmount( 1, false ),
          computeIndexAmount( 0, true ),
          computeIndexAmount( 1, true )
        };
    }

    return _indexAmountCache[ side + ( fwd ? 2 : 0 ) ];
  }


  private DecimalValue computeIndexPrice( int side, boolean fwd )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "computeIndexPrice", side, fwd );
    }

    // The result is the multiplier times the product of each row price raised to its weight. If
    // every price were 1.0, the result would equal the multiplier alone.
    double d = getMultiplier();
    int[] cols = fwd ? COL_FWD_PRICE : COL_SPOT_PRICE;

    for( int i = 0; i < NUM_ROWS; i++ )
    {
      DecimalValue dv = ( DecimalValue )getValueAt( i, cols[ side ] );

      // One missing row price makes the whole index price unavailable.
      if( dv == null )
      {
        return null;
      }

      d *= Math.pow( dv.doubleValue(), _components[ i ].weight );
    }

    return new DecimalValue( d );
  }


  private DecimalValue computeIndexAmount( int side, boolean fwd )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "computeIndexAmount", side );
    }

    // Sums the row amounts for the chosen side and horizon, giving null as soon as any row lacks
    // an amount.
    DecimalValue dvi = DecimalValue.ZERO;
    int[] cols = fwd ? COL_FWD_AMOUNT : COL_SPOT_AMOUNT;

    for( int i = 0; i < NUM_ROWS; i++ )
    {
      DecimalValue dv = ( DecimalValue )getValueAt( i, cols[ side ] );

      if( dv == null )
      {
        return null;
      }

      dvi = dvi.add( dv );
    }

    return dvi;
  }


  DecimalValue computeMarketSpotPrice( int side, int row )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "computeMarketSpotPrice", side, row );
    }

    MarketDataSubscription bbo = _spotSubscriptions[ row ];
    // Inverted components read the opposite side of the quote, because taking the reciprocal swaps
    // which side is higher; a raw offer of 2.0 becomes a side 0 value of 0.5.
    boolean isBid = ( side == 0 ) != _components[ row ].invert;
    DecimalValue bp = ( isBid ? bbo.getBidPrice() :
                        bbo.getOfferPrice() );

    return ( bp == null ? null :
             ( _components[ row ].invert ? bp.inverse() : bp ) );
  }


  DecimalValue computeMarketForwardPrice( int side, int row )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "computeMarketForwardPrice", side, row );
    }

    // Value days are unknown until `updateDerivedValues` has run, so no forward price exists
    // before that.
    if( _spotDays[ row ] == null || _forwardDays[ row ] == null )
    {
      return null;
    }

    boolean isBid = ( side == 0 ) != _components[ row ].invert;
    MarketDataSubscription bbo = _spotSubscriptions[ row ];
    MarketDataSubscription swapBbo = _swapSubscriptions[ row ];
    Book book = swapBbo.getBookValue();
    DecimalValue spot = ( isBid ? bbo.getBidPrice() : bbo.getOfferPrice() );

    if( spot == null || book == null )
    {
      return null;
    }

    // Swap book side: 0 for bid, 1 for ask
    BookEntry be = book.getBestSwap( isBid ? 0 : 1,
                                     _spotDays[ row ], _forwardDays[ row ] );

    if( be == null )
    {
      return null;
    }

    // Swap points are added to the raw quote before any inversion, and the sum is then inverted as
    // a whole for inverted pairs.
    spot = spot.add( be.getPrice() );
    return ( _components[ row ].invert ? spot.inverse() : spot );
  }


  protected DecimalValue computeTradeAmount( int side, int row, boolean fwd )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "computeTradeAmount", side, row, fwd );
    }

    DecimalValue indexPrice = latestIndexPrice( side, fwd );

    if( indexPrice == null )
    {
      return null;
    }

    // Example: index price 100, trade size 5, trade unit 1000, weight 0.576 gives 100 × 5 × 1000 ×
    // 0.576 = 288000 in the component's base units, rounded to whole units.
    DecimalValue da =
      indexPrice.multiply( _tradeSize * _tradeUnit * _components[ row ].weight ).
      joinUnits( _components[ row ].baseUnits ).roundToFractionDigits( 0 );

    // Side 0 is reported negative, so the sell columns show outgoing base amounts.
    return side == 0 ? da.negate() : da;
  }


  protected DecimalValue computeTradeCounterAmount( int side, int row, boolean fwd )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "computeTradeCounterAmount", side, row, fwd );
    }

    DecimalValue indexPrice = latestIndexPrice( side, fwd );

    if( indexPrice == null )
    {
      return null;
    }

    // Uses the same side's row price as the index price did. It reads through `getValueAt`, so it
    // can fill that row's price cache as a side effect.
    DecimalValue price = ( DecimalValue )getValueAt( row, ( fwd ? COL_FWD_PRICE : COL_SPOT_PRICE )[ side ] );

    if( price == null )
    {
      return null;
    }

    // Continuing the 288000 example with a row price of 1.1 gives 316800 counter units, rounded to
    // whole units.
    DecimalValue da =
      indexPrice.multiply( _tradeSize * _tradeUnit * _components[ row ].weight ).
      joinUnits( _components[ row ].baseUnits ).multiply( price ).
      joinUnits( _components[ row ].counterUnits ).roundToFractionDigits( 0 );

    // Signs are the reverse of `computeTradeAmount`: side 0 is positive here, so the base and
    // counter legs always carry opposite signs.
    return side == 0 ? da : da.negate();
  }


  /**
   * Sends all component orders.  If the order spacing is 0 or 1, the
   * calling thread will send all orders before returning.  If the
   * order spacing is greater than 1, the orders will be sent on a worker
   * thread, and this method call will not block.
   */
  public void beginSendingOrders( final int side, final boolean fwd )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "beginSendingOrders", side, fwd );
    }

    // The check and the setting of `_busy` happen under one lock, so a second basket cannot start
    // while one is in progress.
    synchronized( this )
    {
      if( _busy )
      {
        log.warn( "Basket order already in progress" );
        return;
      }

      _busy = true;
      _sending = true;
      _cancelRequested = false;
    }

    if( _orderSpacing <= 1 )
    {
      // The session's bundling setting is restored in the finally block even if an order creation
      // throws.
      boolean savedTaskBundling = _session.isTaskBundlingEnabled();
      boolean newTaskBundling = ( _orderSpacing == 0 );

      try
      {
        _session.setTaskBundlingEnabled( newTaskBundling );

        for( int i = 0; i < NUM_ROWS; i++ )
        {
          OrderMgr.Entry em = createOrder( side, i, fwd );

          // Rows with no computable size yield no entry and are left out of the map, so
          // `waitForFills` will not see them.
          if( em != null )
          {
            synchronized( this )
            {
              _activeOrdersByComponent.put( _components[ i ], em );
            }
          }
        }
      }
      finally
      {
        _session.setTaskBundlingEnabled( savedTaskBundling );
      }

      // _busy stays set when any order was created and no cancel arrived, and waitForFills clears
      // it. notifyAll wakes a thread already waiting there.
      synchronized( this )
      {
        _sending = false;
        if( _activeOrdersByComponent.isEmpty() || _cancelRequested )
        {
          _busy = false;
        }

        notifyAll();
      }
    }
    else
    {
      // The worker does the sending. `_busy` is already set, so this method returns at once while
      // the basket counts as in progress.
      ThreadPool.run( new Runnable()
        {
          public String toString()
          {
            return "Sending " + getBasketName() + " basket orders with " + getOrderSpacing() + " ms spacing";
          }


          public void run()
          {
            blockingSendOrders( side, fwd );
            return;
          }
        } );
    }

    return;
  }


  protected void blockingSendOrders( int side, boolean fwd )
  {
    log.debugCall( "blockingSendOrders" );

    // Orders go out in row order, with the spacing slept only between orders and not before the
    // first.
    for( int i = 0; i < NUM_ROWS; i++ )
    {
      // All but the first time through, wait the order spacing
      // before sending the next order

      if( i != 0 )
      {
        try
        {
          Thread.sleep( _orderSpacing );
        }
        catch( InterruptedException ie )
        {
        }
      }

      boolean cancelled = isCancelRequested();
      if( cancelled == true )
      {
        // don't send any more orders if the basket is cancelled
        break;
      }

      OrderMgr.Entry em = createOrder( side, i, fwd );

      if( em != null )
      {
        synchronized( this )
        {
          _activeOrdersByComponent.put( _components[ i ], em );
          // Wakes `waitForFills` after each order so it can re-check as entries accumulate.
          notifyAll();
        }
      }
    }

    synchronized( this )
    {
      _sending = false;
      // Nothing created or a cancel seen clears the flags here. Unlike the caller-thread path,
      // this branch also resets `_cancelRequested` and wakes waiters only in that case.
      if( _activeOrdersByComponent.isEmpty() || _cancelRequested )
      {
        _busy = false;
        _cancelRequested = false;
        notifyAll();
      }
    }

    return;
  }


  synchronized public boolean isBusy()
  {
    return _busy;
  }


  synchronized public boolean isCancelRequested()
  {
    return _cancelRequested;
  }


  public void cancelJob()
  {
    log.debugCall( "cancelJob" );

    // Cancelling needs an order manager, just as sending does.
    if( _orderMgr == null )
    {
      throw new IllegalStateException( "Cancel not permitted unless " +
                                       "model is configured for placing orders" );
    }

    Collection coll;
    synchronized( this )
    {
      // The values are copied so later changes to the map do not affect this cancel.
      coll = new ArrayList<OrderMgr.Entry>( _activeOrdersByComponent.values() );
      _cancelRequested = true;
      // While orders are still being created, `_busy` is left for the sending path to clear when
      // it finishes, so a waiter does not return before the last order is recorded.
      if( !_sending )
      {
        _busy = false;
      }
      notifyAll();
    }
    // Runs after the monitor is released, so the model's lock is not held while the order manager
    // processes the cancellations.
    _orderMgr.cancelAllEntries( coll );

    return;
  }


  synchronized public Map<BasketComponent,OrderMgr.Entry> getActiveOrdersByComponent()
  {
    log.debugCall( "getActiveOrdersByComponent" );
    // Returns a copy, so callers can iterate it while sending threads keep updating the live map.
    return new HashMap<BasketComponent,OrderMgr.Entry>( _activeOrdersByComponent );
  }


  /**
   * Waits for all entries for the most recent basket order
   * to be either filled or cancelled.  Note that this method
   * will block forever if not all order entries are resolved AND
   * cancelJob is not called.  The calling thread
   * should be able to handle this.  Upon return, the returned
   * map will contain all component orders and all internal state
   * data will be cleared.  The component order map is returned
   * because calls to {@link BasketTableModel#getActiveOrdersByComponent}
   * will return an empty map upon return from this method.
   */
  public Map<BasketComponent,OrderMgr.Entry> waitForFills()
  {
    log.debugCall( "waitForFills" );

    // Each pass re-counts filled entries under the lock. It then waits until a send step, a cancel
    // or an order-manager event calls `notifyAll`.
    for( ; ; )
    {
      synchronized( this )
      {
        int filledCount = 0;
        for( OrderMgr.Entry em : _activeOrdersByComponent.values() )
        {
          // 'F' is the filled order state
          if( em.getValue().getState() == 'F' )
          {
            filledCount++;
          }
        }

        // Only a complete fill of all six components or a cleared busy flag ends the wait. Rows
        // that produced no order keep the fill count below six, so those baskets end only through
        // `_busy`.
        if( filledCount == NUM_ROWS || !_busy )
        {
          // All orders are either filled or the busy flag is
          // false which means cancellation has been resolved
          // for all orders.
          Map<BasketComponent,OrderMgr.Entry> map = getActiveOrdersByComponent();
          _activeOrdersByComponent.clear();
          _busy = false;
          _cancelRequested = false;
          return map;
        }

        try
        {
          wait();
        }
        catch( InterruptedException ie )
        {
        }
      }
    }
  }


  /**
   * Gets the order size for the component row.
   */
  protected DecimalValue orderSize( int side, int row, boolean fwd )
  {
    // Non-inverted rows size their order by the row amount, and `orderCashSize` returns null for
    // them; inverted rows are the reverse, so at most one of the two is non-null.
    int[] cols = fwd ? COL_FWD_AMOUNT : COL_SPOT_AMOUNT;
    return ( ( _components[ row ].invert ) ? null : ( DecimalValue )getValueAt( row, cols[ side ] ) );
  }


  protected DecimalValue orderCashSize( int side, int row, boolean fwd )
  {
    int[] cols = fwd ? COL_FWD_AMOUNT : COL_SPOT_AMOUNT;
    return ( ( _components[ row ].invert ) ? ( DecimalValue )getValueAt( row, cols[ side ] ) : null );
  }


  private OrderMgr.Entry createOrder( int side, int row, boolean fwd )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "createOrder", side, row, fwd );
    }

    if( _orderMgr == null )
    {
      throw new IllegalStateException( "Model is not configured for placing orders" );
    }

    // A missing amount makes both sizes null, and the row is skipped rather than raising an error.
    DecimalValue size = orderSize( side, row, fwd );
    DecimalValue cashSize = orderCashSize( side, row, fwd );

    if( size == null && cashSize == null )
    {
      return null;
    }

    // Example: side 1, forward, trade size 5.0 gives the reference "Basket:USDX:BUY:FWD:5.0".
    String reference = "Basket:" + getBasketName() + ":" +
                        ( side == 0 ? "SELL:" : "BUY:" ) +
                        ( fwd ? "FWD:" : "" ) + getTradeSize();

    // Spot orders pass no value day; forward orders use the cached forward day of that row.
    String valueDay =
      ( fwd ? _forwardDays[ row ].getYMD( null ) : null );

    try
    {
      // The finally block guarantees `leave` runs even when order creation throws.
      ManualSourceType.enter();
      return _orderMgr.createOrder( _components[ row ].symbol, valueDay,
                                    size, size, cashSize, null, null, null,
                                    -1, null, ' ',
                                    true, 0L, null, reference, null, 0, false );
    }
    finally
    {
      ManualSourceType.leave();
    }
  }


  /**
   * Returns the column count.
   */
  public int getColumnCount()
  {
    // Columns 0 and 1 are fixed text and weight; columns 2 to 13 are computed money values held in
    // each row's cache.
    return 14;
  }


  /**
   * Returns the row count.
   */
  public int getRowCount()
  {
    return NUM_ROWS;
  }


  /**
   * Returns the column class.
   */
  public Class getColumnClass( int col )
  {
    switch( col )
    {
      case 0:
        return String.class;

      case 1:
        return Double.class;

      default:
        return DecimalValue.class;
    }
  }


  /**
   * Returns the column name.
   */
  public String getColumnName( int col )
  {
    switch( col )
    {
      case 0:
        return "Ccy";

      case 1:
        return "Weight";

      case 2:
        return "Market Bid";

      case 3:
        return "Market Ask";

      case 4:
        return "Basket Sell USD Amt";

      case 5:
        return "Basket Buy USD Amt";

      case 6:
        return "Basket Sell Frn Amt";

      case 7:
        return "Basket Buy Frn Amt";

      case 8:
        return "Fwd Bid";

      case 9:
        return "Fwd Ask";

      case 10:
        return "Basket Fwd Sell USD Amt";

      case 11:
        return "Basket Fwd Buy USD Amt";

      case 12:
        return "Basket Fwd Sell Frn Amt";

      case 13:
        return "Basket Fwd Buy Frn Amt";

      default:
        return null;
    }
  }


  /**
   * Returns the value at the specified position.
   */
  public Object getValueAt( int row, int col )
  {
    if( log.isDebugEnabled() )
    {
      log.debugCall( "getValueAt", row, col );
    }

    // Out-of-range rows read as null instead of throwing.
    return ( ( row >= 0 && row < NUM_ROWS ) ? _rowCache[ row ].getValueAt( row, col ) : null );
  }


  // TableColumnAutoSizingPolicy support methods
  public Object getColumnPrototype( int col )
  {
    return null;
  }


  public boolean isColumnSizedByAllCells( int col )
  {
    return true;
  }


  // Listener support methods

  void orderEntryAdded( OrderMgr mgr, OrderMgr.Entry em )
  {
    // Called through the forwarder for each new order-manager entry, not only this basket's.
    log.debugCall( "orderEntryAdded" );

    // In case this was the last order entry to be created,
    // wake up any threads that might be waiting for that
    // to occur.
    synchronized( this )
    {
      notifyAll();
    }

    return;
  }


  void orderEntryChanged( OrderMgr mgr, int typ, OrderMgr.Entry em )
  {
    log.debugCall( "orderEntryChanged" );

    // Wake up any threads that might be waiting for an order
    // to be filled or cancelled
    synchronized( this )
    {
      notifyAll();
    }

    return;
  }


  void bboChanged( MarketDataSubscription bbo, DecimalValue bp,
                   DecimalValue op, DecimalValue bs, DecimalValue os,
                   DecimalValue fbp, DecimalValue fop )
  {
    // A quote change on any one subscription wipes every row, since the index price and thus all
    // amounts depend on all six pairs.
    log.debugCall( "bboChanged" );
    markAsDirty();
    return;
  }


  /**
   * Reached from the refresh timer through the forwarder, or directly with a null event from
   * `markAsDirty` when the refresh interval is zero.
   */
  void actionPerformed( ActionEvent evt )
  {
    log.debugCall( "actionPerformed" );

    if( _componentsDirty )
    {
      fireTableDataChanged();
      _componentsDirty = false;
    }

    return;
  }


  protected void markAsDirty()
  {
    log.debugCall( "markAsDirty" );

    // Clears the cells of every row plus both index caches, so the next read recomputes prices
    // first and then the amounts derived from them.
    for( CacheRow cr : _rowCache )
    {
      cr.clear();
    }

    _indexPriceCache = null;
    _indexAmountCache = null;
    _componentsDirty = true;

    // With a timer running, the table change waits for the next tick, which limits repaints under
    // fast quotes.
    if( _refreshInterval == 0 )
    {
      // Repaint synchronously if refresh time is zero; else,
      // the refresh timer will cause repaint to occur
      actionPerformed( null );
    }

    return;
  }


  /**
   * One row's lazily computed cells. Slot col - 2 holds column col, for columns 2 to 13. A null
   * slot means not yet computed or not available, so missing values are recomputed on every read.
   */
  private class CacheRow
  {
    private final String _ccy;
    private final Double _weight;
    private final DecimalValue[] _cache = new DecimalValue[ 12 ];

    CacheRow( String ccy, double weight )
    {
      _ccy = ccy;
      _weight = new Double( weight );

      Arrays.fill( _cache, null );
    }

    /**
     * The row index is passed in because the cache row does not store its own position, and the
     * compute methods need it.
     */
    Object getValueAt( int row, int col )
    {
      switch( col )
      {
        case 0:
          return _ccy;

        case 1:
          return _weight;

        default:
        {
          // Guards the slot index so negative columns or columns 14 and above cannot overrun the
          // 12-slot array.
          if( col < 0 || col >= 14 )
          {
            return null;
          }
          else if( _cache[ col - 2 ] != null )
          {
            return _cache[ col - 2 ];
          }
          else
          {
            DecimalValue dv = null;

            switch( col )
            {
              case 2:
                dv = computeMarketSpotPrice( 0, row );
                break;

              case 3:
                dv = computeMarketSpotPrice( 1, row );
                break;

              case 4:
                dv = computeTradeAmount( 0, row, false );
                break;

              case 5:
                dv = computeTradeAmount( 1, row, false );
                break;

              case 6:
                dv = computeTradeCounterAmount( 0, row, false );
                break;

              case 7:
                dv = computeTradeCounterAmount( 1, row, false );
                break;

              case 8:
                dv = computeMarketForwardPrice( 0, row );
                break;

              case 9:
                dv = computeMarketForwardPrice( 1, row );
                break;

              case 10:
                dv = computeTradeAmount( 0, row, true );
                break;

              case 11:
                dv = computeTradeAmount( 1, row, true );
                break;

              case 12:
                dv = computeTradeCounterAmount( 0, row, true );
                break;

              case 13:
                dv = computeTradeCounterAmount( 1, row, true );
                break;

              // this should never happen
              default:
                return null;
            }


            // Cache the value
            _cache[ col - 2 ] = dv;
            return dv;
          }
        }
      }
    }


    void clear()
    {
      Arrays.fill( _cache, null );
    }
  }


  /**
   * WeakListener forwards notifications from the observed objects
   * (market data subscriptions, OrderMgr, the refresh timer and the
   * trading calendar) to a target model that it only references
   * weakly, so the listener does not keep the model alive.
   *
   * A call to any notification method either results in a call
   * to a like-named method on the target, if it is still
   * accessible, or it results in the handler removing itself
   * from the notifying object where possible.
   */
  private static class WeakListener
    implements BBOListener, OrderMgr.Listener, ActionListener, PropertyChangeListener
  {
    /**
     * Only a weak reference is held, so registration with long-lived sources does not keep the
     * model reachable.
     */
    private final WeakReference<USDXModel> _targetRef;

    WeakListener( USDXModel target )
    {
      _targetRef = new WeakReference<USDXModel>( target );
    }


    // BBOListener
    public void bboChanged( MarketDataSubscription bbo, DecimalValue bp,
                            DecimalValue op, DecimalValue bs, DecimalValue os,
                            DecimalValue fbp, DecimalValue fop )
    {
      USDXModel target = _targetRef.get();

      if( target != null )
      {
        target.bboChanged( bbo, bp, op, bs, os, fbp, fop );
      }
      else
      {
        // Once the model has been collected, the forwarder detaches from the notifying
        // subscription.
        bbo.removeBBOListener( this );
      }

      return;
    }


    // OrderMgr.Listener
    public void orderEntryAdded( OrderMgr mgr, OrderMgr.Entry em )
    {
      USDXModel target = _targetRef.get();

      if( target != null )
      {
        target.orderEntryAdded( mgr, em );
      }
      else
      {
        mgr.removeOrderMgrListener( this );
      }

      return;
    }


    // OrderMgr.Listener
    public void orderEntryChanged( OrderMgr mgr, int index, OrderMgr.Entry em )
    {
      USDXModel target = _targetRef.get();

      if( target != null )
      {
        target.orderEntryChanged( mgr, index, em );
      }
      else
      {
        mgr.removeOrderMgrListener( this );
      }

      return;
    }


    // OrderMgr.Listener
    public void orderEntryExpired( OrderMgr mgr, OrderMgr.Entry em )
    {
      // Expiry is not forwarded to the model; the event is used only to detach once the model is
      // gone.
      USDXModel target = _targetRef.get();

      if( target == null )
      {
        mgr.removeOrderMgrListener( this );
      }

      return;
    }


    // ActionListener methods
    public void actionPerformed( ActionEvent evt )
    {
      // Unlike the other handlers, this one does not detach from the timer when the model is gone;
      // the timer is stopped by `dispose`.
      USDXModel target = _targetRef.get();

      if( target != null )
      {
        target.actionPerformed( evt );
      }

      return;
    }


    public void propertyChange( PropertyChangeEvent evt )
    {
      USDXModel target = _targetRef.get();

      if( target != null )
      {
        // Any property change from any source recomputes the value days and wipes the caches.
        target.updateDerivedValues();
      }
      else if( evt.getSource() instanceof TradingCalendar )
      {
        TradingCalendar tc = ( TradingCalendar )evt.getSource();
        tc.removePropertyChangeListener( this );
      }

      return;
    }
  }
}
