/*
 * Turns a symbol and an optional FIX-style book-properties string into a MarketDataKey, then
 * relays that book to a MarketDataListener. Building the key validates the properties: possible
 * problems are only logged, while definite problems or conflicting tenors throw ApiUsageException.
 * subscribe and unsubscribe register and remove this object as a depth listener on the shared
 * MarketDataSubscription for the session and key, and the constructor does not subscribe by
 * itself. On each book change the bids and offers become MarketDataEntryImpl objects, numbered
 * from one on each side, and are passed to the target with a MarketParametersImpl. equals and
 * hashCode compare the key by value but the api and target by identity.
 */
package com.tallero.api;

import com.tallero.book.Book;
import com.tallero.book.BookDelta;
import com.tallero.book.BookEntry;
import com.tallero.book.FIXBookProperties;
import com.tallero.book.MarketDataKey;
import com.tallero.util.NetworkSubscription;
import com.tallero.utilx.BookDepthListener;
import com.tallero.utilx.MarketDataSubscription;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MDTranslator implements BookDepthListener, Disposable {
  private final LoggingContext log;
  private final TalleroApiImpl _api;
  private final NetworkSubscription _network;
  private final String _requestedSymbol;
  private final String _requestedBookProperties;
  private final MarketDataKey _key;
  private final MarketDataListener _target;

  // figure out what book to subscribe to
  static MDTranslator get(TalleroApiImpl api, String symbol, String requestedBookProperties, MarketDataListener target) throws ApiException {
    // Each call builds a fresh translator, and nothing is subscribed until subscribe() is called
    // on it.
    return new MDTranslator(api, symbol, requestedBookProperties, target);
  }

  private MDTranslator(TalleroApiImpl api, String symbol, String requestedBookProperties, MarketDataListener target) throws ApiException {
    log = LoggingContext.Factory.create(getClass(), symbol);
    log.debugCall("<init>", api, symbol, requestedBookProperties, target);
    _api = api;
    _network = NetworkSubscription.getInstance(_api._session);
    _requestedSymbol = symbol;
    _requestedBookProperties = requestedBookProperties;

    MarketDataKey key;
    // With no properties the key is the plain spot key. Otherwise swap takes precedence, then an
    // outright tenor other than SPOT, then spot.
    if (requestedBookProperties == null) {
      key = MarketDataKey.getSpotKey(symbol);
    } else {
      final FIXBookProperties properties = FIXBookProperties.parse(requestedBookProperties);
      // Possible problems are only logged and never stop construction.
      switch (properties.getPossibleProblems().size()) {
        case 0 : break;
        case 1 : log.warn("<init>: possible problem with advancedBookProperties: " + properties.getPossibleProblems().get(0));         break;
        default: log.warn("<init>: possible problems with advancedBookProperties: " + properties.getPossibleProblems());               break;
      }
      switch (properties.getDefiniteProblems().size()) {
        case 0 : break;
        case 1 : throw new ApiUsageException("API USAGE ERROR: " + properties.getDefiniteProblems().get(0));
        default: throw new ApiUsageException("API USAGE ERROR: " + properties.getDefiniteProblems());
      }
      final String outrightTenor = properties.getOutrightTenor();
      final String swapTenorList = properties.getSwapTenorList();
      if (outrightTenor != null && swapTenorList != null) {
        throw new ApiUsageException("API USAGE ERROR: specify either OutrightTenor(7820) or SwapTenorList(7821) but not both.");
      }

      DecimalValue xasNotional = null;      
      Currency swptsCurrency = null;
      // Any exception from reading Currency or MDEntrySize is rethrown as ApiUsageException
      // carrying its message.
      try {
        swptsCurrency = properties.getCurrency();
        xasNotional = properties.getMDEntrySize();
      } catch (Exception e) {
        throw new ApiUsageException("API USAGE ERROR: " + e.getMessage());
      }

      if (swapTenorList != null) {
        key = MarketDataKey.getSwapKey(symbol, swapTenorList);
        // The note is logged only when Currency differs from the symbol's leading currency; for
        // example, USD on EURUSD logs it but EUR does not.
        if (swptsCurrency != null && !symbol.startsWith(swptsCurrency.getName())) log.info("<init>: Currency(15) is ignored for swap market data");
        if (xasNotional != null) log.info("<init>: MDEntrySize(271) is ignored for swap market data");
      } else if (outrightTenor != null && !outrightTenor.equals("SPOT")) {
        if (xasNotional == null) throw new ApiUsageException("API USAGE ERROR: MDEntrySize(271) is required for outright forward subscription");
        // The boolean passed is true when Currency matches the symbol's trailing currency, such as
        // USD for EURUSD. The other two arguments are fixed values.
        key = MarketDataKey.getXASForwardKey(
          symbol,
          outrightTenor,
          "linked",
          xasNotional,
          swptsCurrency != null && symbol.endsWith(swptsCurrency.getName()),
          false
        );
      } else {
        key = MarketDataKey.getSpotKey(symbol);
        if (swptsCurrency != null && !symbol.startsWith(swptsCurrency.getName())) log.info("<init>: Currency(15) is ignored for SPOT market data");
        if (xasNotional != null) log.info("<init>: MDEntrySize(271) is ignored for SPOT market data");

        boolean aggregatedBook = properties.isAggregatedBook(); 
        int priceDepth = properties.getMarketDepth();
        // An aggregated book with MarketDepth 0 gets a price depth of 10, and a non-zero depth is
        // used as given. A non-aggregated book with depth 0 keeps the key unchanged.
        if (aggregatedBook) key = key.withAggregatedBook(true).withPriceDepth(priceDepth == 0 ? 10 : priceDepth);
        else if (priceDepth != 0) key = key.withDepth(priceDepth);
      }

      // strip the tags already reflected in the key
      properties.remove("15");   // Currency
      // These removals change the parsed properties object, so they must come after the values
      // above are read. OutrightTenor(7820) is not removed, so it stays in the advanced-properties
      // string.
      properties.remove("271");  // MDEntrySize
      properties.remove("264");  // MarketDepth
      properties.remove("266");  // AggregatedBook
      properties.remove("7821"); // SwapTenorList

      key = key.withAdvancedProperties(properties.toString());
    }

    _key = key;
    _target = target;
  }

  public void dispose() {
    log.debugCall("dispose");
    unsubscribe();
  }

  public void subscribe() {
    log.debugCall("subscribe");
    // The shared subscription is looked up by session and key, so unsubscribe finds the same
    // instance by the same pair.
    MarketDataSubscription.getSharedInstance(_api._session, _key).addBookDepthListener(this);
  }

  public void unsubscribe() {
    log.debugCall("unsubscribe");
    MarketDataSubscription.getSharedInstance(_api._session, _key).removeBookDepthListener(this);
  }

  public void bookDepthChanged(MarketDataSubscription mdSub, Book book, BookDelta delta) {
    log.debugCall("bookDepthChanged");
    // The list is sized up front for every bid and offer.
    final List entries = new ArrayList(book.getBidCount() + book.getOfferCount());
    // Position numbers start at one for the top of each side and are reset before the offers.
    int positionNum = 0;
    for (final Object entry0 : book.getBids()) {
      final BookEntry entry = (BookEntry)entry0;
      entries.add(new MarketDataEntryImpl(_network, book, entry, MarketDataEntry.BID_SIDE, ++positionNum));
    }
    positionNum = 0;
    for (final Object entry0 : book.getOffers()) {
      final BookEntry entry = (BookEntry)entry0;
      entries.add(new MarketDataEntryImpl(_network, book, entry, MarketDataEntry.OFFER_SIDE, ++positionNum));
    }

    // The target gets a read-only view of the list. Runtime exceptions it throws are handled or
    // logged here instead of propagating back to the subscription that called this method.
    try {
      _target.marketDataChanged(
        _api,
        _requestedSymbol,
        _requestedBookProperties,
        new MarketParametersImpl(_api, book),
        Collections.unmodifiableList(entries)
      );
    } catch (RuntimeException e) {
      ExceptionUtil.handleExceptionOrLog(e, log);
    }
  }

  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MDTranslator that = (MDTranslator)o;
    if (!this._key.equals(that._key)) return false;
    return this._api == that._api && this._target == that._target;
  }

  public int hashCode() {
    // Identity hashes match the identity comparison of api and target in equals.
    int r = System.identityHashCode(_api);
    r = r * 31 + System.identityHashCode(_target);
    r = r * 31 + _key.hashCode();
    return r;
  }
}
