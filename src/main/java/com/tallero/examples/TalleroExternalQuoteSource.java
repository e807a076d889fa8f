package com.tallero.examples;

import com.tallero.book.Book;
import com.tallero.book.BookDelta;
import com.tallero.book.BookEntry;
import com.tallero.book.BookPK;
import com.tallero.book.BookQuery;
import com.tallero.node.Node;
import com.tallero.node.NodeDelta;
import com.tallero.node.NodePK;
import com.tallero.node.NodeQuery;
import com.tallero.room.Room;
import com.tallero.util.AbstractExternalQuoteSource;
import com.tallero.util.ExternalQuoteSource;
import com.tallero.util.TalleroLogin;
import com.sydatro.client.ClientTask;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.client.SessionImpl;
import com.sydatro.client.SessionShutdownHook;
import com.sydatro.client.SingleThreadModel;
import com.sydatro.client.TableSubscription;
import com.sydatro.client.net.NetConnection;
import com.sydatro.client.security.PAPAuthenticationCallback;
import com.sydatro.client.security.PasswordAuthenticationModule;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.util.Currency;
import com.sydatro.util.ShutdownUtil;
import com.sydatro.util.SplitTimeLog;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class TalleroExternalQuoteSource 
extends AbstractExternalQuoteSource 
implements Disposable, ClientTask.Listener, DOMCustomRecreatable
{
    /******
     * This class demonstrates how to construct an external quote source from
     * any source of market data. In this particular case we retrieve quotes
     * from Tallero. The real work is done in the constructor, which sets up
     * a TableSubscription listening to Level1 data from the server. 
     ******/

    private final LoggingContext log = LoggingContext.Factory.create(getClass());

    //-------------------------------------  STATIC VARIABLES ----------------------------------------------- 

    // statics, description of properties that change
    public static String PROPERTY_ENABLED = "enabled";

    //-------------------------------------  STATIC CONSTANTS ----------------------------------------------- 

    // default values of bean properties
    private static final String DEFAULT_CONTRIB = "FXTR";

    //-------------------------------------  INSTANCE CONSTANTS ----------------------------------------------- 

    // the following are properties of the object

    // the Tallero server url
    private final String _serverUrl;

    // username/password combination
    private final String _authentication;

    // list of (Tallero) symbols to request
    private final ImmutableStringList _symbols;

    // the value to put in the contrib field
    private final String _contrib;

    // if set, only entries from these nodes will be processed
    private final ImmutableStringList _eligibleInputNodeNames;

    // if set, entries smaller than this size are ignored
    private final DecimalValue _eligibleInputMinimumSize;

    //-------------------------------------  INSTANCE STATE VARIABLES -------------------------------------

    // true if the upstream source is enabled by virtue of having an enabled Session
    private boolean _enabled;

    // shutdown hook to ensure disconnection under all exit scenarios
    private SessionShutdownHook _shutdownHook;

    // session to the server
    private final Session _session;

    // subscription to market data
    private final TableSubscription<BookPK, Book, BookDelta> _bookSubscription;

    // subscription to the nodes, null if no eligible node names are set

    private final TableSubscription<NodePK, Node, NodeDelta> _nodeSubscription;

    // if _eligibleInputNodeNames are present, this is a set of NodePK's of the nodes
    // to actually process, else null

    private final Set<NodePK> _eligibleInputNodes;

    // a mapping between the book Pk's and their state at the last time the external
    // quote source wrote external quotes.  The state in the Object[] array consists of
    //
    //   Object[0] = symbol (String)
    //   Object[1] = price format (DecimalValueFormat)
    //   Object[2] = bid (BookEntry) or null if none eligible in the current book
    //   Object[3] = offer (BookEntry) or null if none.

    private final Map<BookPK,Object[]> _level1State = new HashMap<BookPK,Object[]>();

    // date format for contract labels based on value date
      private final DateFormat _valueDateFmt = new SimpleDateFormat("yyyyMMdd",Locale.US);

      // timestamp formatter
      private final DateFormat _timestampFmt;

    //--------------------------------------  Construction -------------------------------------------------
    
    TalleroExternalQuoteSource(
        String serverUrl,
        String authentication,
        ImmutableStringList symbols,
        String contrib,
        ImmutableStringList eligibleInputNodeNames,
        DecimalValue eligibleInputMinimumSize
    ) {
      // value dates of the quotes will be in UTC
      _valueDateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
      // timestamps of the quotes  will be in UTC
      _timestampFmt = new SimpleDateFormat("yyyyMMddHHmmssSSS",Locale.US);
      _timestampFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

      // set properties
      _symbols = symbols;
      _serverUrl = serverUrl;
      _authentication = authentication;
      _contrib = contrib;
      _eligibleInputNodeNames = eligibleInputNodeNames;
      _eligibleInputMinimumSize = eligibleInputMinimumSize;

      // create the session and set connection
      final SingleThreadModel model = new SingleThreadModel("Session Thread for " + serverUrl);

      model.setQueueMonitoringEnabled(true);
      _session = new SessionImpl(model);
      _session.setConnectionFactory(new NetConnection.Factory());
      _session.setURL(_serverUrl);

      // configure the session with the authentication
      try {

        // Only the first '/' splits the string, so the password may contain '/' but the login may
        // not. For example "trader/se/cret" gives login "trader" and password "se/cret".
        int index = _authentication.indexOf('/');

        _session.setLogin( _authentication.substring(0,index) );
        char[] password = _authentication.substring(index+1).toCharArray();

        _session.addAuthenticationScheme( PasswordAuthenticationModule.createCallback(password) );
        _session.addAuthenticationScheme( new PAPAuthenticationCallback(password) );
      }
      catch ( RuntimeException e) {
        // A missing '/' (index -1 makes substring throw) and a null string both end up here. The
        // original exception is not kept.
        throw new IllegalArgumentException("invalid authentication (expected username/password)");
      }

      // the user agent is built from the simple class name

      final String className = getClass().getName();
      // For example "com.tallero.examples.TalleroExternalQuoteSource" gives
      // "TalleroExternalQuoteSource". getClass() makes a subclass report its own name.
      final String user_agent_basename = className.substring( className.lastIndexOf( '.' ) + 1 );

      _session.setUserAgent( TalleroLogin.createUserAgentName( user_agent_basename ) );

      // create the query on the book
      Query bookQuery = null;

      // Each valid symbol adds one OR term to a single book query. A symbol that fails to parse is
      // logged and skipped instead of aborting construction.
      for (String symbol : _symbols) {
        try {

          Currency lotCcy;
          Currency quoCcy;
          
          // symbols are either LLLQQQ or LLL?QQQ with ':', '/' or '_' as separator
          if ( symbol.length() == 6 ) {

            // "EURUSD" gives EUR and USD. Any RuntimeException here, including one from
            // Currency.get, skips only this symbol.
            lotCcy =  Currency.get( symbol.substring(0,3) );
            quoCcy = Currency.get( symbol.substring(3,6) );
          }
          else if ( symbol.length() == 7 && ":/_".indexOf( symbol.charAt( 3 ) ) >= 0 ) {

            // For 7-character symbols the separator sits at index 3, e.g. "EUR/USD" or "EUR_USD".
            lotCcy =  Currency.get( symbol.substring(0,3) );
            quoCcy =  Currency.get( symbol.substring(4,7) );
          }
          else {
            throw new IllegalArgumentException();
          }

          // create outright book query where lot and quoted currencies match
          Query q = BookQuery.businessDaysFromSpot().isEqual( new Integer(0) )  // outrights only
          .and( BookQuery.lotCurrency().isEqual(lotCcy) )
          .and( BookQuery.quotedCurrency().isEqual(quoCcy) );

          if (bookQuery == null) {
            bookQuery = q;
          }
          else {
            bookQuery = bookQuery.or(q);
          }
        }
        catch (RuntimeException e) {
          log.warn("<init>: skipping unrecognized symbol '" + symbol + "'" );
        }
      }
      // This is reached when the list is empty or every symbol was skipped, so a subscription is
      // never created with no query.
      if (bookQuery == null) {
        throw new RuntimeException("no valid symbols found");
      }
      String options = "requestedDepth=0;requestedPriceDepth=0;takerType=manual;";
      final int MAX_SIZE = Integer.MAX_VALUE;

      _bookSubscription = new TableSubscription<BookPK, Book, BookDelta>(null, options, bookQuery, MAX_SIZE);
      _bookSubscription.addClientTaskListener(this);
      _session.execute(_bookSubscription, MAX_SIZE);

      // With no node names, both fields stay null. deriveBidOrOffer then applies no node filter.
      if (_eligibleInputNodeNames == null) {
        _eligibleInputNodes = null;
        _nodeSubscription = null;
      }
      else {
        // This set stays empty until the node subscription first reaches state 4. Until then,
        // every entry fails the node filter; the books received meanwhile are judged again then.
        _eligibleInputNodes = new TreeSet<NodePK>();
        _nodeSubscription = new TableSubscription<NodePK, Node, NodeDelta>(NodeQuery.TRUE, MAX_SIZE);
        _nodeSubscription.addClientTaskListener(this);
        _session.execute(_nodeSubscription, MAX_SIZE);
      }
    }

    //####### DOMCustomRecreatable methods ####

    /*****
     * required for any DOMCustomRecreatable (encodeToElement)
     */

    public void encodeToElement(DOMEncoder encoder, Element element) {
        
        element.appendChild(encoder.encodeString("serverUrl",_serverUrl));
        element.appendChild(encoder.encodeString("authentication",_authentication));
        // Symbols are joined with ",". decodeFromElement splits on ",\\s*", so the list
        // round-trips as long as no symbol contains a comma.
        element.appendChild(encoder.encodeString("symbols",StringUtil.join(",", _symbols)));
        
        // the default contrib is not encoded
        if (!DEFAULT_CONTRIB.equals(_contrib) ) {
            // When this element is absent, decodeFromElement restores DEFAULT_CONTRIB.
            element.appendChild(encoder.encodeString("contrib",_contrib));  
        }
        if (_eligibleInputNodeNames != null) {
            element.appendChild(encoder.encodeString("eligibleInputNodeNames",StringUtil.join(",", _eligibleInputNodeNames)));             
        }
        if (_eligibleInputMinimumSize != null) {
            element.appendChild(encoder.encodeDecimalValueNoUnits("eligibleInputMinimumSize", _eligibleInputMinimumSize));             
        }
    }

    public static TalleroExternalQuoteSource decodeFromElement (DOMDecoder decoder, DOMDecoder.ElementList list) {

       String serverUrl = decoder.decodeString(list.remove("serverUrl")); 
       String authentication = decoder.decodeString(list.remove("authentication"));
       String symbolStr = decoder.decodeString(list.remove("symbols"));
       // The split tolerates spaces after commas, e.g. "EURUSD, USDJPY" gives two symbols.
       ImmutableStringList symbols = new ImmutableStringList( symbolStr.split(",\\s*") );

       String contrib;
       // An absent element means the default, and null node names and size turn those filters off.
       if ( list.peek("contrib") == null ) {
         contrib = DEFAULT_CONTRIB;
       }
       else {
         contrib = decoder.decodeString(list.remove("contrib"));
       }
       ImmutableStringList eligibleInputNodeNames;
       if ( list.peek("eligibleInputNodeNames") == null ) {
         eligibleInputNodeNames = null;
       }
       else {
         eligibleInputNodeNames = new ImmutableStringList( decoder.decodeString(list.remove("eligibleInputNodeNames")).split(",\\s*") );
       }
       DecimalValue eligibleInputMinimumSize;
       if ( list.peek("eligibleInputMinimumSize") == null ) {
         eligibleInputMinimumSize = null;
       }
       else {
         eligibleInputMinimumSize = decoder.decodeDecimalValue(list.remove("eligibleInputMinimumSize"));
       }
       return new TalleroExternalQuoteSource(serverUrl, authentication, symbols, contrib, eligibleInputNodeNames, eligibleInputMinimumSize);
    }

  /*****
   *  The elements being encoded or decoded are anonymous
   */

  public String defaultElementName () {
      return null;
  }

    //####### Disposable methods #########################

    public void dispose()
    {
       // shutdown any attached hooks
       if (_shutdownHook != null) {
           // The hook is null when the source was never enabled or was already disabled.
           ShutdownUtil.removeShutdownHook(_shutdownHook);
       }
       // disconnect the session
       _session.beginDisconnect();
       disconnect();
    }

    //############### ACCESSORS ####################

    public boolean isEnabled() {
       return _enabled;
    }

    public void setEnabled( boolean enabled ) {
      // Repeated calls with the same value do nothing. This keeps one shutdown hook per enable and
      // fires a property change only on a real change.
      if (enabled == _enabled) {
        return;
      }

      _enabled = enabled;
      
      if (_enabled) {

        // The hook is created before connecting, so the session is covered from the moment a
        // connection starts.
        _shutdownHook = new SessionShutdownHook(_session);

        _session.beginConnect();
      }
      else {

        // This drops the hook created on enable so it cannot act on a session that is already
        // disconnecting.
        ShutdownUtil.removeShutdownHook(_shutdownHook);
        _shutdownHook = null;

        _session.beginDisconnect();
      }
      // The old value is simply the negation, since a no-change call returned early.
      _propertyChangeSupport.firePropertyChange(PROPERTY_ENABLED, !_enabled, _enabled);
    }

    //###############  ClientTask.Listener methods #################

    public void clientTaskStateChanged(ClientTask task, int oldState, int newState) {

      // ---------------------------------- Node Changes ---------------------------------------

      if (task == _nodeSubscription) {
        // The eligible set is rebuilt from the full node result each time, so nodes that have gone
        // drop out. Names that match no node are ignored.
        if (newState == 4 && _eligibleInputNodeNames != null ) {

          // set of the eligible node names for lookup

          Set<String> nodeNameSet = new HashSet<String>(_eligibleInputNodeNames);

          // reprocess the node result to create a set of eligible input nodes
          
          _eligibleInputNodes.clear();
          
          for (Node node : _nodeSubscription.getResultMap().values()) {
            if ( nodeNameSet.contains(node.getShortName()) ) {
              _eligibleInputNodes.add(node.getPK());
            }
          }
          // the books already received are judged again against the rebuilt node set
          if (_bookSubscription.getResultMap() != null) {
            processBookUpdates(_bookSubscription.getResultMap(), new SplitTimeLog(10), _timestampFmt.format(new Date()));
          }
        }
        return;
      }

      //--------------------------------- Book Changes -----------------------------------------------

      if (task != _bookSubscription) {
        return;
      }

      // One timestamp and one SplitTimeLog are shared by every quote sent for this notification.
      final long beginTimestamp = System.currentTimeMillis();
      final String timestamp = _timestampFmt.format( new Date( beginTimestamp ));
      SplitTimeLog splitTimeLog = new SplitTimeLog(10);
      splitTimeLog.append("bookChangeReceived",beginTimestamp);

      // distribute all changes to the global map

      switch (newState) {
        case 4: {
          // The source is marked fresh before any quotes from this update are sent.
          setFresh(true);
          // From state 1 the whole result map is processed. Otherwise only the deltas are
          // processed.
          if (oldState == 1) {
            // coming from state 1 the whole result map is processed
            processBookUpdates(_bookSubscription.getResultMap(), splitTimeLog, timestamp);
          }
          else {
            // Removes come before inserts and updates, so a book removed and re-inserted in the
            // same delta keeps its new state rather than losing it.
            if (_bookSubscription.getRemoveSet() != null) {
                processBookRemoves( _bookSubscription.getRemoveSet(),splitTimeLog, timestamp );
            }
            if (_bookSubscription.getInsertMap() != null) {
                processBookUpdates( _bookSubscription.getInsertMap(),splitTimeLog, timestamp );
            }
            if (_bookSubscription.getUpdateMap() != null) {
                processBookUpdates( _bookSubscription.getUpdateMap(),splitTimeLog, timestamp );
            }
          }
        }; break;
        case 5: {
           setFresh(false);
        }; break;
        case 3: {
          disconnect();
        }; break;
      }
    }

    //################## utility methods ##############################################

    /*****
     * processes the changed books and sends a quote for every book
     * whose eligible bid or offer price has changed.
     ****/

    private void processBookUpdates(Map<BookPK,Book> bookChangeMap, SplitTimeLog splitTimeLog, String timestamp)
    {

      for (Map.Entry<BookPK,Book> bookEntry : bookChangeMap.entrySet()) {
          
        BookPK bookPK = bookEntry.getKey();
        Book  book = bookEntry.getValue();
        Room  room = book.getRoomValue();
        // The layout is [symbol, format, last bid, last offer], as described at _level1State.
        Object state[] =  _level1State.get(bookPK);
        
        if (state == null) {
          // initial creation of the L1 state object
         
          String lotName = room.getLotCurrency().getName();
          String quoName = room.getQuotedCurrency().getName();
          String symbol;
          
          // if outright, no value date, else add yyyyMMdd
          
          if (room.getBusinessDaysFromSpot() == 0) {
             // An outright gives e.g. "EURUSD". Otherwise '-' and the UTC settlement date as
             // yyyyMMdd are appended.
             symbol = lotName + quoName;
          }
          else {
             symbol = lotName + quoName + '-' + _valueDateFmt.format(new Date(room.getSettlementTime()));
          }
          // Symbol and format are fixed the first time a book is seen. A later change in display
          // precision does not alter them.
          state = new Object[] { symbol,
              DecimalValueFormat.MINIMUM_FRACTION_DIGITS[room.getDisplayPrecision()],
              null,
              null};

          _level1State.put(bookPK, state);          
        }
        
        // state variables
        
        String symbol = (String)state[0];
        DecimalValueFormat fmt = (DecimalValueFormat)state[1];
        BookEntry lastBid = (BookEntry)state[2];
        BookEntry lastOffer = (BookEntry)state[3];

        BookEntry bid = deriveBid(book);
        BookEntry offer = deriveOffer(book);

        // check if the values have changed relative to the old state, and if so flush a quote

        boolean isChanged = (
          (lastBid  == null && bid != null) ||
          (lastBid  != null && bid == null) ||
          ( lastBid != null && bid != null && !lastBid.getPrice().equals(bid.getPrice())) ||
          (lastOffer  == null && offer != null) || 
          (lastOffer  != null && offer == null) ||
          (lastOffer != null && offer != null && !lastOffer.getPrice().equals(offer.getPrice())) );

        if (isChanged) {

          // A side with no eligible entry is sent as a null string.
          String formattedBid = (bid == null) ? null : fmt.format( bid.getPrice() );
          String formattedOffer = (offer == null) ? null : fmt.format( offer.getPrice() );
          // now package the quote

          Quote quote = new Quote(timestamp, symbol, _contrib, formattedBid,formattedOffer);
          // Set after construction because the field is not final.
          quote.splitTimeLog = splitTimeLog;

          // send the quote to the listeners
          fireExternalQuoteReceived(quote);
        }

        // retain the state of this book at this level

        state[2] = bid;
        state[3] = offer;
      }
    }

    /*******
     * returns the eligible bid
     */

    private BookEntry deriveBid( Book book ) {
        // Without any filter, the book's aggregated best is used. With either filter set, the
        // first eligible entry in list order is taken.
        if ( _eligibleInputMinimumSize == null && _eligibleInputNodeNames == null ) {
          // if filters are not active we can just return
          return book.getAggregatedBestBid();
        }

        // else derive the bid
        return deriveBidOrOffer( book.getBids() );
    }

    /*******
     * returns the eligible offer
     */

    private BookEntry deriveOffer( Book book ) {
        if ( _eligibleInputMinimumSize == null && _eligibleInputNodeNames == null ) {
          // if filters are not active we can just return
          return book.getAggregatedBestOffer();
        }

        // else derive the offer
        return deriveBidOrOffer( book.getOffers() );
    }

    /*****
     * return the bid or offer in the list that matches the conditions imposed
     * in the filters
     ****/

    private BookEntry deriveBidOrOffer( List<BookEntry> bidOrOfferList ) {

      // walk the bidOrOfferList looking for the first eligible entry

      for (BookEntry entry : bidOrOfferList) {

        if (_eligibleInputMinimumSize != null) {

          // skip entries whose absolute size is below the minimum

          if ( entry.getSize().abs().compareTo(_eligibleInputMinimumSize) < 0 ) {
           continue;
          }
        }
        if (_eligibleInputNodes != null) {
           // if there is a list of eligible nodes, and this node is not in it, ignore it
           if ( !_eligibleInputNodes.contains(entry.getNode()) ) {
             continue;
           }
        }
        return entry;
      }
      // no eligible quotes found
      return null;
    }

    /********
     * remove the state for the specified bookPK's and send an empty quote message
     * for the symbols
     *********/

    private void processBookRemoves( Set<BookPK> bookChangeSet, SplitTimeLog splitTimeLog, String timestamp)
    {
      for ( BookPK bookPK : bookChangeSet) {

        // A book that was never quoted has no state and produces no empty quote.
        Object state[] =  _level1State.remove(bookPK);
        if ( state == null) {
          continue;
        }
        // state variables

        String symbol = (String)state[0];

        // package the quote

        Quote quote = new Quote(timestamp, symbol, _contrib, null,null);
        quote.splitTimeLog = splitTimeLog;
        fireExternalQuoteReceived(quote);
      }
    }

    //####################### private inner POJO object representing an external quote ######################

    private static class Quote implements ExternalQuoteSource.UnparsedQuote {

        // timestamp of quote in UTC terms
        final String tstamp;
        // symbol of the book
        final String symbol;
        // contributor of the quote
        final String contrib;
        // bid text representation
        final String bid;
        // ask text representation
        final String ask;
        // time log
        SplitTimeLog splitTimeLog;


        //------------------------------ constructor ---------------------------------

        Quote (
                 String tstamp,
                 String symbol,
                 String contrib,
                 String bid,
                 String ask
                 ) {
             // timestamp in UTC
             this.tstamp = tstamp;
             this.symbol = symbol;
             this.contrib = contrib;
             this.bid = bid;
             this.ask = ask;
           }


           //--------------------------------- accessor() ------------------------------
           public String getTimeStamp() {
             return tstamp;
           }
           public String getSymbol() {
             return symbol;
           }
           public String getContributor() {
             return contrib;
           }
           public String getBid() {
             return bid;
           }
           public String getAsk() {
             return ask;
           }
           public SplitTimeLog getSplitTimeLog() {
            return splitTimeLog;
           }
           @Override
           public String toString() {
            return tstamp + " " + symbol + " " + bid  + "/" + ask + " " + contrib;
          }
        }
}
