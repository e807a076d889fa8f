package com.tallero.api;

import com.tallero.api.log.TalleroLogging;
import com.tallero.api.reports.Report;
import com.tallero.api.reports.ReportListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Interface for real-time exchange of data with Tallero platforms.
 * <p>Before using any functionality in this part of the API, client
 * must be logged on (see {@link #connect()}).
 */
public abstract class TalleroApi
{
    static
    {
        // Runs once when the class is loaded, before either factory method can be used.
        TalleroLogging.initialize();
        // Called only for its side effect; the returned instance is discarded.
        ProxyConfig.getInstance();
    }
    
    /**
     * Property key names only; the values are read elsewhere.
     */
    public static final String PROPERTIES = "tallero.properties";
    public static final String USERNAME = "tallero.username"; 
    public static final String PASSWORD = "tallero.password";
    public static final String SERVER_URL = "tallero.serverUrl";
    
    public static final String BACKOFF_SCHEDULE = "tallero.backoff.schedule";
    public static final String EXIT_IF_CANNOT_RECONNECT = "tallero.exit.if.cannot.reconnect";

    /**
     * Creates a {@code TalleroApi} instance.
     *
     * @param serverUrl the server URL to connect to
     * @param properties properties for connection settings.
     *
     * @throws ApiException
     */
    public static TalleroApi createInstance(String serverUrl, Properties properties)
    throws ApiException
    {
        // Always builds a new, independent instance. Nothing is cached, unlike getInstance.
        // The caller's URL overrides tallero.serverUrl without changing the caller's properties.
        Properties props = new Properties(properties);
        props.setProperty(SERVER_URL, serverUrl);
        return new TalleroApiImpl("Unknown App", props);
    }
    
    /**
     * Guarded by the class lock held by the synchronized getInstance.
     */
    private static TalleroApi instance;

    /**
     * Gets singleton instance of {@code TalleroApi}; if non existing, creates a new one.
     * A failure to create it is rethrown as an unchecked {@code RuntimeException}.
     */
    public static synchronized TalleroApi getInstance()
    {
        // If creation fails, instance stays null, so the next call tries again.
        if (instance == null)
        {
            try
            {
                instance = new TalleroApiImpl();
            }
            catch (ApiException e)
            {
                // The unchecked exception carries the ApiException's message and its cause, not
                // the ApiException itself.
                throw new RuntimeException(e.getMessage(), e.getCause());
            }
        }
        return instance;
    }
    
    /**
     * Disconnects from server and releases all resources.
     * Non reversible, object should not be used after calling this method.
     */
    public abstract void dispose();
    
    /** Starts acquiring resources to connect. */
    public abstract void beginConnect();

    /** Starts closing all connections. */
    public abstract void beginDisconnect();

    /**
     * Connects to tallero server.
     *
     * @return {@code true} if connected, {@code false} otherwise.
     */
    public abstract boolean connect();

    /**
     * Closes connection.
     * @return {@code true} if connection is closed, {@code false} otherwise
     */
    public abstract boolean disconnect();

    /**
     * Registers this instance with {@code MBeanServer} in order to 
     * allow external control over connect / disconnect processes.
     */
    public abstract void registerMBean();

    /**
     * Downloads trades for the given account.
     * 
     * @param accountToDownload the account to download trades for
     * @return trade array, possibly empty
     * @throws ApiUsageException if the request is not valid
     */
    public abstract ExecutionReport[] downloadTrades(String accountToDownload) throws ApiUsageException;

    /**
     * Downloads trades on server after given sessionRecordId.
     * @param sessionRecordId the session record id
     * @return trade array, possibly empty
     */
    public abstract ExecutionReport[] downloadTrades(long sessionRecordId);

    /**
     * Adds listener for trades.
     * To remove the listener use {@link #removeTradeListener(TradeListener)}.
     *
     * @param minimum_page_size the minimum number of trades delivered per page to the listener.
     * @param listener the listener to register
     */
    public abstract void addTradeListener(long minimum_page_size, TradeListener listener);

    /**
     * Removes a listener from trade subscriptions.
     * @param listener the listener to remove.
     */
    public abstract void removeTradeListener(TradeListener listener);

    /**
     * Downloads report by id.
     * @param id  report id
     * @param  columns  zero or more comma separated column identifiers if any
     */
    public abstract Report downloadReport(String id, String columns) throws ApiUsageException;

    /**
     * Subscribes to report by id.<br>
     *
     * To remove the listener use {@link #removeReportListener(String, ReportListener)}.
     *
     * @param id  report id
     * @param reportListener the listener to add
     */
    public abstract void addReportListener(String id, ReportListener reportListener);

    /**
     * Remove a report listener.
     * @param id  report id
     * @param reportListener the listener to remove
     */
    public abstract void removeReportListener(String id, ReportListener reportListener);

    /**
     * Adds a market data listener for a given symbol and data source.<br>
     *
     * To remove the listener use {@link #removeMarketDataListener(String, String, MarketDataListener)}.<br>
     *
     * @param symbol the product symbol
     *
     * @param source the data source
     *
     * @param marketDataListener observes realtime updates to quotes
     *
     * @throws ApiException if symbol or source is invalid
     */
    public abstract void addMarketDataListener(String symbol, String source, MarketDataListener marketDataListener)
    throws ApiException;

    /**
     * Removes a market data listener.
     * @param symbol the product symbol
     * @param source the data source
     * @param marketDataListener observes realtime updates to quotes
     * @throws ApiException if symbol or source is invalid
     */
    public abstract void removeMarketDataListener(String symbol, String source, MarketDataListener marketDataListener)
    throws ApiException;
    
    /**
     * Returns current connection status flags.
     * Use methods of {@link ConnectionStatus} to interpret results.
     * @return current connection status
     */
    public abstract ConnectionStatus getConnectionStatus();
    
    /**
     * Adds a {@code ConnectionStatusListener} to get notifications about 
     * changes to the connection status.
     * 
     * @param connectionStatusListener the {@code ConnectionStatusListener} to add.
     */
    public abstract void addConnectionStatusListener(ConnectionStatusListener connectionStatusListener);
    
    /**
     * Removes a {@code ConnectionStatusListener}.
     * @param connectionStatusListener the ConnectionStatusListener to remove.
     */
    public abstract void removeConnectionStatusListener(ConnectionStatusListener connectionStatusListener);
    
    /**
     * Sends an order.
     *
     * @param symbol product symbol
     * @param side BUY or SELL
     * @param quantity order amount
     * @param price  price or null for market orders
     * @param stopRate exit rate or null (optional)
     * @param clientOrderId a user defined, order identifier (optional)
     *
     * @return orderId order identifier
     * @throws ApiException if an error occurs
     */
    public abstract String sendOrder(
        String symbol,
        String side,
        BigDecimal quantity,
        BigDecimal price,
        BigDecimal stopRate,
        String clientOrderId)
    throws ApiException;

    /**
     * Sends an order.
     *
     * @param symbol product symbol
     * @param side BUY or SELL
     * @param quantity order amount
     * @param price  price or null for market orders
     * @param stopRate exit rate or null (optional)
     * @param clientOrderId a user defined, order identifier (optional)
     *
     * @return orderId order identifier
     * @throws ApiException if an error occurs
     */
    public abstract String sendOrder(
        String symbol,
        String side,
        String quantity,
        String price,
        String stopRate,
        String clientOrderId)
    throws ApiException;

    /**
     * Sends an order.
     *
     * @param symbol product symbol
     * @param side BUY or SELL
     * @param quantity order amount
     * @param price price or null for market orders
     * @param stopRate exit rate or null
     * @param clientOrderId user defined, order identifier or null
     * @param orderListener {@code OrderListener} to add
     *
     * @throws ApiException if an error occurs
     */
    public abstract void sendOrder(
        String symbol,
        String side,
        BigDecimal quantity,
        BigDecimal price,
        BigDecimal stopRate,
        String clientOrderId,
        OrderListener orderListener)
    throws ApiException;

    /**
     * Returns a snapshot of the order status.
     *
     * @param orderId the order identifier
     * @param reports list of execution reports for this order
     *
     * @return true if the orderId has been found, false otherwise
     *
     * @throws ApiException if a communication error occurs
     */
    public abstract boolean orderStatus(String orderId, ArrayList<ExecutionReport> reports)
    throws ApiException;

    /**
     * Cancels an active order.
     * @param orderId order identifier
     * @throws ApiException
     */
    public abstract void cancel(String orderId)
    throws ApiException;

    /**
     * Cancels all orders.
     */
    public abstract void cancelAll();

    /**
     * Gets the {@link FirmFeedApiFactory} for the logged in client.
     * @return a {@code FirmFeedApiFactory} instance. 
     */
    public abstract FirmFeedApiFactory getFirmFeedApiFactory();
    
    /**
     * Gets the {@link ExternalFeedApiFactory} for the logged in client.
     * @return a {@code ExternalFeedApiFactory} instance. 
     */
    public abstract ExternalFeedApiFactory getExternalFeedApiFactory();
    
    /**
     * Gets the {@link TradingCalendar} for the logged in client.
     * @return a {@code TradingCalendar} instance.
     */
    public abstract TradingCalendar getTradingCalendar();
    
    /**
     * Gets the {@link FeedRequestTracker} for the logged in client.
     * @return a {@code FeedRequestTracker} instance. 
     */
    public abstract FeedRequestTracker getFeedRequestTracker();
    
}
