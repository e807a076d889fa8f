/*
 * Gives callers blocking and listener-based access to trading, market data, reports and orders
 * over a client session. The constructor fixes timeouts from the login settings and either adopts
 * a shared session or builds and owns a private one, registering itself as that session's
 * listener. The session callbacks feed setConnectionStatus, which publishes status to listeners,
 * wakes the polling loops in connect and disconnect through notifyAll, and completes a pending
 * dispose once disconnected. Translators, trackers and factories are created lazily under this
 * object's lock and appended to a disposable-children array that disposeChildren empties and
 * disposes. Blocking queries run through BlockingSessionCallable over a TradeModel, while order
 * calls go through the session's OrderMgr.
 */
package com.tallero.api;

import com.tallero.api.reports.Report;
import com.tallero.api.reports.ReportListener;
import com.tallero.api.reports.ReportTracker;
import com.tallero.order.OrderPK;
import com.tallero.util.TalleroLogin;
import com.tallero.util.OrderMgr;
import com.tallero.util.TradeModel;
import com.tallero.util.TradeQueryModel;
import com.tallero.util.event.EndpointEvent;
import com.tallero.util.event.TradeModelEvent;
import com.sydatro.client.BlockingSessionCallable;
import com.sydatro.client.Connection;
import com.sydatro.client.Session;
import com.sydatro.client.SessionReconnector;
import com.sydatro.client.SessionShutdownHook;
import com.sydatro.client.SingleThreadModel;
import com.sydatro.client.security.PAPAuthenticationCallback;
import com.sydatro.client.security.PasswordAuthenticationModule;
import com.sydatro.gui.AbstractPerishable;
import com.sydatro.gui.Disposable;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.management.JMXObjectNameBuilder;
import com.sydatro.management.JMXUtil;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.Day;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.ReflectUtil;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.SortedSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

//=================================================================

class TalleroApiImpl extends TalleroApi implements TalleroApiMBean, Disposable, Session.Listener
{
    
    //-----------------------------------------------------------------
    // *   CONSTANTS
    //-----------------------------------------------------------------
    
    private static final String EXTERNAL_FEED_API_FACTORY_IMPLEMENTATION = "com.tallero.api.ExternalFeedApiFactoryImpl";
    /**
     * Both implementation classes are resolved by name at run time in createExternalFeedApiFactory
     * and createFeedRequestTracker, so they need only be on the classpath when first requested. A
     * missing class or constructor surfaces as UnsupportedOperationException.
     */
    private static final String FEED_REQUEST_TRACKER_IMPLEMENTATION = "com.tallero.api.FeedRequestTrackerImpl";
    
    //-----------------------------------------------------------------
    // *   FIELDS
    //-----------------------------------------------------------------
    
    // Logging fields:
    
    private final LoggingContext log;
    
    // The session object:
    
    final Session _session;
    
    // Initialization timeouts:
    
    private final int _connectTimeout;
    /**
     * All values are milliseconds, fixed once in the constructor. They are added to
     * System.currentTimeMillis for deadlines or passed to blockingCall.
     */
    private final int _disconnectTimeout;
    private final int _downloadTradesTimeout;
    private final int _downloadReportTimeout;
    private final int _orderStatusTimeout;
    
    // Dynamic fields:
    
    private ConnectionStatus _connectionStatus = new ConnectionStatusImpl(null, 0 );  // never null
    
    /**
     * Each of these lazily created members is built at most once under this object's lock and
     * appended to _disposableChildren when created. A value passed to one of the set methods is
     * not appended.
     */
    private FeedTable _feedTable = null;
    private FirmFeedApiFactory _firmFactory;
    private ExternalFeedApiFactory _externalFactory;
    private FeedRequestTracker _reqTracker;
    private ReportTracker _reportTracker;
    
    private TradingCalendar _tradingCalendar;
    
    /**
     * Set only by dispose, and only for an owned ApiSession. Once true, the lazy getters and the
     * add-listener methods throw IllegalStateException, and disposeChildren is allowed to run.
     */
    private boolean _disposed;
    
    // Listener lists:
    private static final ConnectionStatusListener[] EMPTY_LISTENER_LIST = new ConnectionStatusListener[0];
    /**
     * The shared empty arrays keep both list fields non-null; disposeChildren resets the fields to
     * these.
     */
    private static final Disposable[] EMPTY_DISPOSABLE_LIST = new Disposable[0];
    
    /**
     * Treated as copy-on-write: each change replaces the array under the lock. Readers take a
     * snapshot under the lock and iterate it outside, so listener calls never hold this monitor.
     */
    private ConnectionStatusListener[] _csListeners = EMPTY_LISTENER_LIST;
    
    
    /**
     * The order of entries is the order of disposal, and the constructor puts the private session
     * first.
     */
    private Disposable[] _disposableChildren = EMPTY_DISPOSABLE_LIST;
    
    // JMX version of this object:
    
    private volatile MBeanServer _mbeanServer;
    /**
     * Stays null in the shared-session case or when building the name throws, since that failure
     * is swallowed.
     */
    private ObjectName _jmxName;
    
    
    //-----------------------------------------------------------------
    // *   PUBLIC METHODS
    //-----------------------------------------------------------------
    
    /**
     * Instantiates a TalleroApiImpl as specified in system properties, using the shared Session instance.
     *
     * @throws ApiException if a startup error occurs, such as missing system properties.
     */
    TalleroApiImpl() throws ApiException
    {
        // Passing the non-null shared session means no private session is built, so dispose later
        // logs an error and does nothing for this instance.
        this(TalleroLogin.fromSystemProperties("Unknown App"), Session.getInstance());
    }
    
    /**
     * Instantiates a standalone instance TalleroApiImpl as specified in the passed in properties. Be sure to call connect() on this object once it has been created if you intend to use it.
     *
     * @throws ApiException if a startup error occurs, such as missing properties.
     */
    TalleroApiImpl(String appName, Properties props) throws ApiException
    {
        // The null session tells the three-argument constructor to build and own a private
        // ApiSession.
        this(TalleroLogin.fromProperties(appName, props), null);
    }
    
    
    // Use null session to indicate we should create our own instance.
    TalleroApiImpl(TalleroLogin settings, Session sharedSession) throws ApiException
    {
        // These defaults are applied before the 'shared session' option is considered.
        
        settings.setDefaultAutoLogin(true);
        // These defaults are set on the settings in both the shared and the private case, before
        // the early return.
        settings.setDefaultExitIfCannotReconnect(false);
        
        settings.setDefaultTimeout("tallero.connect.timeout", 15000);
        settings.setDefaultTimeout("tallero.disconnect.timeout", 15000);
        settings.setDefaultTimeout("tallero.downloadTrades.timeout", 60000);
        // This line must follow the downloadTrades default, because it reads that timeout back.
        // With downloadTrades set to 90000 and downloadReport unset, the report timeout becomes
        // 90000; with neither set it becomes 60000.
        settings.setDefaultTimeout("tallero.downloadReport.timeout", settings.getTimeout("tallero.downloadTrades.timeout"));
        settings.setDefaultTimeout("tallero.orderStatus.timeout", 60000);
        
        // This value is not kept in a field; it is read again below only as the private session's
        // default execution timeout.
        settings.setDefaultTimeout("tallero.task.timeout", 15000);
        
        // Fix the timeouts:
        
        _connectTimeout = settings.getTimeout("tallero.connect.timeout");
        _disconnectTimeout = settings.getTimeout("tallero.disconnect.timeout");
        _downloadTradesTimeout = settings.getTimeout("tallero.downloadTrades.timeout");
        // This timeout defaults to the downloadTrades timeout in the block above.
        _downloadReportTimeout = settings.getTimeout("tallero.downloadReport.timeout");
        _orderStatusTimeout = settings.getTimeout("tallero.orderStatus.timeout");
        
        // If we are using a 'shared session':
        if(sharedSession != null)
        {
            // Reusing an existing session...
            log = LoggingContext.Factory.create(TalleroApi.class, sharedSession.getLogin());
            // The shared case ends here. There is no JMX name, no authentication setup, no
            // listener registration on the session and no disposable children, so session
            // callbacks do not reach this instance through this constructor.
            log.debugCall("<init>");
            // dispose tells shared from owned by whether this is an ApiSession, which this
            // assignment never is.
            _session = sharedSession;
            return;
        }
        
        // Otherwise, continue on to the private session case.
        
        // Extract settings:
        
        String login = settings.getInitialUsername();
        // The username is checked first because the logging identity and the JMX name are both
        // built from it.
        if(login == null)
        {
            throw new ApiException("Required tallero.username property was not set.");
        }
        
        // Owned instances log as "login - appName", while shared ones use the session's login.
        log = LoggingContext.Factory.create(TalleroApi.class, login + " - " + settings.getAppName());
        log.debugCall("<init>");
        
        // jmx name
        try
        {
            // The name's properties are type, username and appName. Any exception while building
            // it is ignored, leaving _jmxName null for registerMBean and disposeChildren.
            JMXObjectNameBuilder onb = new JMXObjectNameBuilder("com.tallero.api");
            onb.addProperty("type", "TalleroApi");
            onb.addProperty("username", login);
            onb.addProperty("appName", settings.getAppName());
            _jmxName = onb.createName();
        }
        catch (Exception e)
        {
            // go on even if there is trouble creating jmx name
        }
        
        
        // An empty list is rejected. Only the first URL is passed to the session below.
        String[] serverUrlList = settings.getServerUrlList();
        if(serverUrlList.length == 0)
        {
            throw new ApiException("Required tallero.serverUrl property was not set.");
        }
        String password = settings.getInitialPassword();
        if(password == null)
        {
            throw new ApiException("Required tallero.password property was not set.");
        }
        // The same char array is handed to both authentication schemes added later.
        char[] passwordchars = password.toCharArray();
        
        String passtype = settings.getInitialPasstype();
        // A null passtype is accepted, as is "password" in any letter case; any other value fails
        // construction.
        if(passtype != null && !passtype.equalsIgnoreCase("password"))
        {
            throw new ApiException("Unsupported tallero.passtype=" + passtype);
        }
        
        // Setting autologin to false only produces a log line; the login still uses the configured
        // password.
        if(!settings.isAutoLogin())
        {
            log.info("<init>: interactive login not supported; ignoring tallero.autologin=false");
        }
        
        String userAgent = settings.getUserAgent();
        int[] agentBackoffSchedule = settings.getCustomBackoffSchedule();
        // A null custom schedule falls back to the reconnector's default schedule.
        if(agentBackoffSchedule == null) agentBackoffSchedule = SessionReconnector.DEFAULT_AGENT_BACKOFF_SCHEDULE;
        boolean exitIfCannotReconnect = settings.isExitIfCannotReconnect();
        
        // Setup Session:
        
        SingleThreadModel threadModel = new SingleThreadModel("ApiSession-thread-" + login + "-" + Integer.toHexString(this.hashCode()));
        _session = new ApiSession(this, threadModel);
        _session.setConnectionFactory(settings.getConnectionFactory());
        _session.setLogin(login);
        _session.setUserAgent(userAgent);
        _session.setURL(serverUrlList[0]);
        // This is where the task timeout default set above takes effect.
        _session.setDefaultExecutionTimeout(settings.getTimeout("tallero.task.timeout"));
        //
        _session.getReconnector().setBackoffSchedule(agentBackoffSchedule);
        _session.getReconnector().setExitIfCannotReconnect(exitIfCannotReconnect);
        //
        _session.addAuthenticationScheme(PasswordAuthenticationModule.createCallback(passwordchars));
        _session.addAuthenticationScheme(new PAPAuthenticationCallback(passwordchars));
        
        // Registering as the listener routes connect, authenticate, failure, disconnect and
        // latency events into setConnectionStatus.
        _session.addSessionListener(this);
        
        // Install shutdown hook:
        
        SessionShutdownHook shutdownHook = new SessionShutdownHook(_session);
        // The session goes in before the shutdown hook, so disposeChildren disposes the session
        // first.
        _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _session);  // session first
        _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, shutdownHook);
        
        // Handle debug flag:
        if ( !GraphicsEnvironment.isHeadless() && settings.getBoolean("tallero.debug.window") )
        {
            try
            {
                openDebugFrame();
            }
            catch(Throwable t)
            {
                log.error("<init>: tallero.debug.window requires fxwksta.jar");
            }
        }
    }
    
    
    @Override
    public String toString()
    {
        // The logging identity is "login - appName" for owned sessions or the session login for
        // shared ones.
        return "TalleroApi[" + log.getLoggingIdentity() + ']';
    }
    
    
    /**
     * Marks the instance disposed once, under the lock. If it is still connected, only a
     * disconnect is started, and setConnectionStatus later runs disposeChildren when a
     * disconnected status arrives. Otherwise the children are disposed immediately. A second call
     * is ignored.
     */
    public void dispose()
    {
        log.debugCall("dispose");
        boolean isConnected;
        synchronized(this)
        {
            if(_disposed)
            {
                log.debug("dispose: ignoring duplicate call");
                return;
            }
            // For a shared session the flag stays false, so the instance remains usable after this
            // call.
            if(!(_session instanceof ApiSession))
            {
                log.error("dispose: has no effect for shared singleton instance");
                return;
            }
            
            _disposed = true;
            // The connected state is read under the same lock that sets _disposed, and the
            // disconnect or disposal runs after the lock is released.
            isConnected = _connectionStatus.isConnected();
        }
        if (isConnected)
        {
            beginDisconnect();
        }
        else
        {
            disposeChildren();
        }
    }
    
    
    boolean isDisposed()
    {
        // Locked so that a value set by dispose on another thread is seen here.
        synchronized(this)
        {
            return _disposed;
        }
    }
    
    
    /**
     * Runs only after dispose has set the flag. It swaps both arrays for the empty ones under the
     * lock, so a second call, whether from dispose or setConnectionStatus, finds nothing left to
     * dispose and no listeners to notify. Each child's RuntimeException is handled on its own so
     * the remaining children are still disposed.
     */
    void disposeChildren()
    {
        log.debugCall("disposeChildren");
        Disposable[] disposableChildren;
        synchronized(this)
        {
            if(!_disposed)
            {
                return;
            }
            disposableChildren = _disposableChildren;
            _disposableChildren = EMPTY_DISPOSABLE_LIST;
            _csListeners = EMPTY_LISTENER_LIST;
        }
        
        for(Disposable child : disposableChildren)
        {
            try
            {
                child.dispose();
            }
            catch(RuntimeException e)
            {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
        
        // The volatile field is read once into a local so the check and the unregister use the
        // same server.
        MBeanServer mbeanServer = _mbeanServer;
        if (mbeanServer != null)
        {
            try
            {
                mbeanServer.unregisterMBean(_jmxName);
            }
            catch (Exception e)
            {
                log.info("disposeChildren: ignoring error during unregisterMBean: " + e);
            }
            // Clearing the field means a later call skips unregistering.
            _mbeanServer = null;
        }
        
    }
    
    /**
     * Registers this object through a StandardMBean restricted to the TalleroApiMBean interface
     * under _jmxName. Checked JMX exceptions are rethrown wrapped in RuntimeException, and runtime
     * exceptions pass through unchanged.
     */
    public void registerMBean()
    {
        try
        {
            _mbeanServer = JMXUtil.getPlatformMBeanServer();
            StandardMBean mbean = new StandardMBean(this, com.tallero.api.TalleroApiMBean.class);
            _mbeanServer.registerMBean(mbean, _jmxName);
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Returns without waiting; the outcome arrives through the session callbacks below.
     */
    public void beginConnect()
    {
        log.debugCall("beginConnect");
        _session.beginConnect();
    }
    
    
    /**
     * Also called by dispose when connected; the resulting disconnected status is what completes
     * disposal.
     */
    public void beginDisconnect()
    {
        log.debugCall("beginDisconnect");
        _session.beginDisconnect();
    }
    
    
    /**
     * Starts a connection and polls the status in one-second waits, woken early by notifyAll in
     * setConnectionStatus. It succeeds once connected, and fails when a disconnect cause appears
     * that is not equal to the one seen before the call, so a stale failure from an earlier
     * attempt does not end the wait. With the default 15000 the deadline is checked only after
     * each wait, so a timeout returns false up to about a second past it.
     */
    public boolean connect()
    {
        log.debugCall("connect");
        
        // Blocking call; must not be made from the session's own thread:
        
        _session.getThreadModel().verifyNotInThreadModel();
        
        // Holds a new failure cause found in the loop; it stays null when the loop ends because
        // the status became connected.
        Throwable error = null;
        final Throwable previousDisconnectCause;
        synchronized(this)
        {
            if(_disposed)
            {
                log.error("connect: instance has already been disposed");
                return false;
            }
            if(_connectionStatus.isConnected())
            {
                log.info("connect: instance is already connected");
                return true;
            }
            // The cause from any earlier failure is recorded so the loop can ignore it.
            previousDisconnectCause = _connectionStatus.getDisconnectCause();
        }
        
        long deadline = System.currentTimeMillis() + _connectTimeout;
        _session.beginConnect();
        for( ; ; )
        {
            synchronized(this)
            {
                if(_connectionStatus.isConnected())
                {
                    break;
                }
                // A new cause ends the wait at once, without waiting out the deadline.
                if(_connectionStatus.getDisconnectCause() != null && !_connectionStatus.getDisconnectCause().equals(previousDisconnectCause))
                {
                    error = _connectionStatus.getDisconnectCause();
                    break;
                }
                try
                {
                    // Waiting releases this monitor, so setConnectionStatus can take it to publish
                    // a status and call notifyAll.
                    wait(1000);
                }
                catch(InterruptedException e)
                {
                    // ignore
                }
            }
            // The deadline is checked outside the lock, after each wake-up or one-second wait.
            if(System.currentTimeMillis() > deadline)
            {
                log.warn("connect: tallero.connect.timeout=" + _connectTimeout + " was reached, failed to connect cleanly");
                return false;
            }
        }
        
        if(error != null)
        {
            log.error("connect: " + error);
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Starts a disconnect even if already disconnected, then polls in one-second waits until the
     * status is not connected. Unlike connect, there is no error case: it ends either with true
     * once disconnected or with false and a warning after tallero.disconnect.timeout.
     */
    public boolean disconnect()
    {
        log.debugCall("disconnect");
        _session.getThreadModel().verifyNotInThreadModel();
        long deadline = System.currentTimeMillis() + _disconnectTimeout;
        _session.beginDisconnect();
        for( ; ; )
        {
            synchronized(this)
            {
                if(!_connectionStatus.isConnected())
                {
                    break;
                }
                try
                {
                    wait(1000);
                }
                catch(InterruptedException e)
                {
                    // ignore
                }
            }
            if(System.currentTimeMillis() > deadline)
            {
                log.warn("disconnect: tallero.disconnect.timeout=" + _disconnectTimeout + " was reached, failed to disconnect cleanly");
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Returns the executions of one trading day: the parsed day is both the minimum and maximum of
     * the filter. A bad date string throws ApiUsageException before any session work. On timeout
     * an empty array is returned after logging, the same result as a day with no trades.
     */
    public ExecutionReport[] downloadTrades(String dateString) throws ApiUsageException
    {
        if(log.isDebugEnabled()) log.debugCall("downloadTrades", dateString);
        final Day day = parseDay(dateString);
        
        final TradeQueryModel tradeDateFilter = new TradeQueryModel();
        tradeDateFilter.setMinTradeDay(day);
        tradeDateFilter.setMaxTradeDay(day);
        
        return new BlockingSessionCallable<ExecutionReport[]>(_session)
        {
            
            private TradeModel _tradeModel;
            
            
            // The model is created in setup and added to the group supplied by
            // BlockingSessionCallable, then read in call.
            protected void setup(Session session, Perishable.Group group)
            {
                // Always use a NEW TradeModel instance for retrieving historical trades.
                _tradeModel = TradeModel.newInstance(session, tradeDateFilter);
                group.add(_tradeModel);
            }
            
            
            public ExecutionReport[] call()
            {
                SortedSet<TradeModelEvent> events = _tradeModel.getEvents();
                ArrayList<ExecutionReportImpl> list = new ArrayList<ExecutionReportImpl>();
                for(TradeModelEvent event : events)
                {
                    // Events that ExecutionReportImpl.get maps to null are dropped, so the result
                    // can hold fewer entries than there are events.
                    ExecutionReportImpl ex = ExecutionReportImpl.get(event);
                    if(ex != null) list.add(ex);
                }
                return list.toArray(new ExecutionReport[0]);
            }
            
            
            // Any timeout is reported only in the log; callers just receive an empty array.
            protected ExecutionReport[] timeout()
            {
                log.error("downloadTrades: tallero.downloadTrades.timeout=" + _downloadTradesTimeout + " was reached");
                return new ExecutionReport[0];
            }
            
            
        }.blockingCall(_downloadTradesTimeout);
    }
    
    
    /**
     * Downloads all ExecutionReports that occurred more recently than the given sequence ID.
     */
    public ExecutionReport[] downloadTrades(final long lastSequenceNumber)
    {
        // Uses the shared wide-filter TradeModel rather than a new dated one, and keeps only
        // events strictly after the given number.
        if(log.isDebugEnabled()) log.debugCall("downloadTrades", lastSequenceNumber);
        
        return new BlockingSessionCallable<ExecutionReport[]>(_session)
        {
            
            private TradeModel _tradeModel;
            
            
            @Override
            protected void setup(Session session, Perishable.Group group)
            {
                _tradeModel = TradeModel.getSharedInstance(session, TradeTranslator.wideFilter);
                group.add(_tradeModel);
            }
            
            
            @Override
            public ExecutionReport[] call()
            {
                SortedSet<TradeModelEvent> events = _tradeModel.getEvents();
                ArrayList<ExecutionReportImpl> list = new ArrayList<ExecutionReportImpl>();
                for(TradeModelEvent event : events)
                {
                    // The comparison is inclusive on the skip side: with lastSequenceNumber 100,
                    // event 100 is skipped and 101 is kept, so passing the last number already
                    // seen yields only newer trades.
                    if(event.getSequenceNumber() <= lastSequenceNumber)
                    {
                        continue;
                    }
                    ExecutionReportImpl ex = ExecutionReportImpl.get(event);
                    if(ex != null)
                    {
                        list.add(ex);
                    }
                }
                return list.toArray(new ExecutionReport[0]);
            }
            
            
            @Override
            protected ExecutionReport[] timeout()
            {
                log.error("downloadTrades: tallero.downloadTrades.timeout=" + _downloadTradesTimeout + " was reached");
                return new ExecutionReport[0];
            }
            
            
        }.blockingCall(_downloadTradesTimeout);
    }
    
    
    /**
     * Subscribes a translator for the listener, starting one past the given sequence number but
     * never below the fixed floor. The translator is recorded as a child under the lock, after the
     * disposed check, and subscribe runs outside the lock.
     */
    public void addTradeListener(long sequenceNumber, TradeListener listener)
    {
        // Never start earlier than the earliest sequence number served to the API
        TradeQueryModel queryModel = new TradeQueryModel();
        // With a sequenceNumber below the floor, subscription starts at the floor; with
        // 434300182900 it starts at 434300182901.
        queryModel.setStartingSequenceNumber(Math.max(sequenceNumber + 1,
                434300182848L));
        
        TradeTranslator translator = TradeTranslator.get(this, listener);
        synchronized(this)
        {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, translator);
        }
        translator.subscribe(queryModel);
    }
    
    
    public void removeTradeListener(TradeListener listener)
    {
        // TradeTranslator.get yields an object that compares equal to the registered translator
        // for the same listener.
        TradeTranslator translator = TradeTranslator.get(this, listener);
        synchronized(this)
        {
            // The translator that addTradeListener subscribed, not this equal new one, holds the model
            int i = Arrays.asList(_disposableChildren).indexOf(translator);
            if(i >= 0) translator = (TradeTranslator) _disposableChildren[i];
            _disposableChildren = (Disposable[]) ArrayUtil.remove(_disposableChildren, translator);
        }
        // Unsubscribes the registered instance when one was found, otherwise the freshly obtained
        // one.
        translator.unsubscribe();
    }
    
    
    public Report downloadReport(String feedSymbol, String dateString) throws ApiUsageException
    {
        // The date is parsed before the tracker is fetched, so a bad date fails without creating
        // the tracker; the report timeout defaults to the trades timeout.
        return getReportTracker().downloadReport(feedSymbol, parseDay(dateString), _downloadReportTimeout);
    }
    
    
    /**
     * The tracker call and the child registration happen under one lock. The listener itself
     * becomes a disposable child, so disposing this API also disposes the listener.
     */
    public void addReportListener(String feedSymbol, ReportListener listener)
    {
        synchronized(this)
        {
            getReportTracker().addReportListener(feedSymbol, listener);
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, listener);
        }
    }
    
    
    public void removeReportListener(String feedSymbol, ReportListener listener)
    {
        synchronized(this)
        {
            getReportTracker().removeReportListener(feedSymbol, listener);
            // Removal mirrors addReportListener, so a removed listener is no longer disposed along
            // with this object.
            _disposableChildren = (Disposable[]) ArrayUtil.remove(_disposableChildren, listener);
        }
    }
    
    
    public void addMarketDataListener(String feedSymbol, String tenor, MarketDataListener listener) throws ApiException
    {
        // The translator is obtained before the lock and subscribed after it. Only the child
        // registration, behind the disposed check, is done while locked.
        MDTranslator translator = MDTranslator.get(this, feedSymbol, tenor, listener);
        synchronized(this)
        {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, translator);
        }
        translator.subscribe();
    }
    
    public void removeMarketDataListener(String feedSymbol, String tenor, MarketDataListener listener) throws ApiException
    {
        // The unsubscribe runs before the translator is removed from the children, and it acts on
        // the translator returned by MDTranslator.get for the same symbol, tenor and listener.
        MDTranslator translator = MDTranslator.get(this, feedSymbol, tenor, listener);
        translator.unsubscribe();
        synchronized(this)
        {
            _disposableChildren = (Disposable[]) ArrayUtil.remove(_disposableChildren, translator);
        }
    }
    
    
    /**
     * Blocks until the order translator reports completion and returns its string result. No
     * listener is given, and the translator is not kept as a child.
     */
    public String sendOrder(String symbol, String tenor, BigDecimal notional,
        BigDecimal rate, BigDecimal farRate, String aggType) throws ApiException
    {
        if(isDisposed()) throw new IllegalStateException("TalleroApi has been disposed");
        return new OrderTranslator(symbol, tenor, notional, rate, farRate, aggType,
                this, null, OrderMgr.getInstance(_session)).waitUntilCompleted();
    }
    
    
    public String sendOrder(String symbol, String tenor, String notional, String rate,
        String farRate, String aggType) throws ApiException
    {
        // Null strings stay null. A non-numeric string throws NumberFormatException from the
        // BigDecimal constructor before the disposed check runs.
        return sendOrder(symbol, tenor,
                (notional == null ? null : new BigDecimal(notional)),
                (rate == null ? null : new BigDecimal(rate)),
                (farRate == null ? null : new BigDecimal(farRate)),
                aggType);
    }
    
    /**
     * The listener variant returns at once. The translator is kept as a disposable child, so
     * disposing this API disposes it.
     */
    public void sendOrder(String symbol, String tenor, BigDecimal notional,
        BigDecimal rate, BigDecimal farRate, String aggType, OrderListener listener) throws ApiException
    {
        if(isDisposed()) throw new IllegalStateException("TalleroApi has been disposed");
        OrderTranslator translator = new OrderTranslator(symbol, tenor, notional, rate,
                farRate, aggType, this, listener, OrderMgr.getInstance(_session));
        synchronized(this)
        {
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, translator);
        }
    }
    
    /**
     * Collects the fills of the given order and tells whether the order is still 'active'.
     * Waits for the local OrderMgr to become fresh first if needed.
     *
     * @param orderID
     * @param fills
     * @return true iff the order is 'active'.
     * @throws ApiUsageException
     * @throws ApiException
     */
    public boolean orderStatus(String orderID, final ArrayList<ExecutionReport> fills) throws ApiException
    {
        // Resolves the order, waits if needed for the OrderMgr to be fresh, and for unknown orders
        // or orders with deals appends the non-reversed fills found in the trade model to the
        // caller's list. It returns true only for a known entry whose state is neither 2 nor 70,
        // so an unknown order returns false after its fills are collected.
        log.debugCall("orderStatus", orderID);
        long startTime = System.currentTimeMillis();
        // endTime stays 0 when the OrderMgr is already fresh, which tells the trade query below to
        // use the full timeout.
        long endTime = 0L; // if this is set it means we needed to wait for the order mgr to become fresh
        
        final OrderPK order;
        try
        {
            order = OrderPK.get(orderID);
        }
        catch (RuntimeException ex)
        {
            // Any runtime failure to parse the ID becomes an ApiUsageException, and the original
            // exception is not attached.
            throw new ApiUsageException("API USAGE ERROR: OrderID could not be parsed");
        }
        
        final OrderMgr orderMgr = OrderMgr.getInstance(_session);
        if(!orderMgr.isFresh())
        {
            // The deadline is fixed before the wait, so the fill query only gets the time that
            // remains.
            endTime = startTime + _orderStatusTimeout;
            if (!AbstractPerishable.waitUntilFresh(orderMgr, _orderStatusTimeout))
            {
                // We timed out before the OrderMgr was ready to handle queries:
                throw new ApiException("ERROR during orderStatus: tallero.orderStatus.timeout=" + _orderStatusTimeout + " was reached");
            }
        }
        // A null entry means the OrderMgr does not know the order; its fills are still looked up
        // in the trade model.
        OrderMgr.Entry entry = orderMgr.getEntryForPK(order);
        // Unknown orders and orders with deals get their fills from the trade model.
        if(entry == null || !entry.getValue().getDeals().isEmpty())
        {
            // get timeout that take into account time spent already
            int timeout = (endTime == 0L ? _orderStatusTimeout : (int) (endTime - System.currentTimeMillis()));
            // Wide event filtering is used to ensure that we find fills.
            String errorMsg = new BlockingSessionCallable<String>(_session)
            {
                
                private TradeModel _tradeModel;
                
                
                @Override
                protected void setup(Session session, Perishable.Group group)
                {
                    // The shared wide-filter model is used here, as in downloadTrades by sequence
                    // number.
                    _tradeModel = TradeModel.getSharedInstance(session, TradeTranslator.wideFilter);
                    group.add(_tradeModel);
                }
                
                
                @Override
                public String call()
                {
                    String errorMsg = null;
                    for (TradeModelEvent event : _tradeModel.getEventsForOrder(order))
                    {
                        if (event instanceof EndpointEvent)
                        {
                            EndpointEvent endEvent = (EndpointEvent)event;
                            // Only EndpointEvents without a reversal key are added as fills.
                            if(endEvent.getReversalEventKey() == null)
                                fills.add(new ExecutionReportImpl(endEvent, null)); // accumulate fills
                        }
                        else
                            errorMsg = "ERROR during orderStatus: unexpected TradeModelEvent type " + event.getEventType();
                    }
                    return errorMsg;
                }
                
                
                @Override
                protected String timeout()
                {
                    // The timeout is turned into an error message, and the caller throws it as
                    // ApiException.
                    return "ERROR during orderStatus: tallero.orderStatus.timeout=" + _orderStatusTimeout + " was reached";
                }
            }.blockingCall(timeout);
            
            if(errorMsg != null) throw new ApiException(errorMsg);
        }
        
        return entry != null && entry.getState() != 2 &&
                entry.getState() != 70;
    }
    
    
    /**
     * Parses the ID the same way as orderStatus and asks the OrderMgr to cancel; it returns
     * without waiting for the cancel to complete.
     */
    public void cancel(String orderID) throws ApiUsageException
    {
        log.debugCall("cancel", orderID);
        final OrderPK pk;
        try
        {
            pk = OrderPK.get(orderID);
        }
        catch(RuntimeException e)
        {
            throw new ApiUsageException("API USAGE ERROR: OrderID could not be parsed");
        }
        OrderMgr orderMgr = OrderMgr.getInstance(_session);
        orderMgr.cancel(pk);
    }
    
    
    public void cancelAll()
    {
        log.debugCall("cancelAll");
        OrderMgr orderMgr = OrderMgr.getInstance(_session);
        // Cancels every entry the OrderMgr currently holds, taken in a single getEntries call.
        orderMgr.cancelAllEntries(orderMgr.getEntries());
    }
    
    
    //-----------------------------------------------------------------
    // *   FACTORIES AND TRACKERS
    //-----------------------------------------------------------------
    
    synchronized public void setFirmFeedApiFactory(FirmFeedApiFactory factory)
    {
        // Each setter works only once: if the value was already set, or already created lazily by
        // the getter, the call throws. A factory passed in here is not made a disposable child.
        if(_firmFactory != null)
        {
            throw new IllegalStateException("FirmFeedApiFactory has already been set");
        }
        _firmFactory = factory;
    }
    public FirmFeedApiFactory getFirmFeedApiFactory()
    {
        // The factory's logon hook takes the session's lock, so that lock is taken before this
        // one, in the order the session's callbacks take both.
        synchronized(_session)
        {
            synchronized(this)
            {
                // The factory is created on first use over the shared FeedTable. The disposed
                // check applies only to that creation; an existing factory is still returned after
                // dispose.
                if(_firmFactory == null)
                {
                    if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
                    _firmFactory = new FirmFeedApiFactoryImpl(getFeedTable());
                    _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _firmFactory);
                }
                return _firmFactory;
            }
        }
    }
    
    synchronized public void setExternalFeedApiFactory(ExternalFeedApiFactory factory)
    {
        // This follows the same set-once rule as the firm factory.
        if(_externalFactory != null)
        {
            throw new IllegalStateException("ExternalFeedApiFactory has already been set");
        }
        _externalFactory = factory;
    }
    /**
     * On first use the factory is built reflectively over the shared FeedTable and recorded as a
     * child. A missing implementation throws UnsupportedOperationException, and nothing is cached,
     * so a later call tries again.
     */
    synchronized public ExternalFeedApiFactory getExternalFeedApiFactory()
    {
        if(_externalFactory == null)
        {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _externalFactory = createExternalFeedApiFactory(getFeedTable());
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _externalFactory);
        }
        return _externalFactory;
    }
    
    
    synchronized public com.tallero.api.TradingCalendar getTradingCalendar()
    {
        // The calendar is created on first use over the session and recorded as a disposable
        // child.
        if(_tradingCalendar == null)
        {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _tradingCalendar = new TradingCalendarImpl(_session);
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _tradingCalendar);
        }
        return _tradingCalendar;
    }
    
    
    synchronized public void setFeedRequestTracker(FeedRequestTracker reqTracker)
    {
        // This follows the same set-once rule; a tracker passed in here is not made a disposable
        // child.
        if(_reqTracker != null)
        {
            throw new IllegalStateException("FeedRequestTracker has already been set");
        }
        _reqTracker = reqTracker;
    }
    synchronized public FeedRequestTracker getFeedRequestTracker()
    {
        // The tracker is built reflectively over the session on first use. A failure throws and
        // leaves the field null, so a later call retries.
        if(_reqTracker == null) {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _reqTracker = createFeedRequestTracker(_session);
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _reqTracker);
            }
        return _reqTracker;
    }
    
    
    /**
     * This getter is synchronized and is called from methods already holding this lock; Java
     * monitors are reentrant, so this does not block.
     */
    synchronized private ReportTracker getReportTracker()
    {
        if(_reportTracker == null)
        {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _reportTracker = new ReportTracker(_session);
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _reportTracker);
        }
        return _reportTracker;
    }
    
    
    /**
     * There is one FeedTable per instance, shared by the firm and external factories that are
     * built from it.
     */
    synchronized private FeedTable getFeedTable()
    {
        if(_feedTable == null)
        {
            if(_disposed) throw new IllegalStateException("TalleroApi has been disposed");
            _feedTable = new FeedTable(_session);
            _disposableChildren = (Disposable[]) ArrayUtil.add(_disposableChildren, _feedTable);
        }
        return _feedTable;
    }
    
    
    
    /**
     * The class is loaded by name and must have a public constructor taking a FeedTable. Any
     * Throwable, including linkage errors, is rethrown as UnsupportedOperationException with the
     * original as its cause.
     */
    private static com.tallero.api.ExternalFeedApiFactory createExternalFeedApiFactory(com.tallero.api.FeedTable feedTable)
    {
        try
        {
            Class factoryClass = ReflectUtil.getClassForName(EXTERNAL_FEED_API_FACTORY_IMPLEMENTATION, TalleroApiImpl.class, true);
            Constructor constructor = factoryClass.getConstructor(FeedTable.class);
            return(com.tallero.api.ExternalFeedApiFactory)constructor.newInstance(feedTable);
        }
        catch(Throwable e)
        {
            throw new UnsupportedOperationException("ExternalFeedApiFactory not found, check CLASSPATH", e);
        }
    }
    
    
    
    /**
     * This follows the same pattern, but the constructor takes a Session.
     */
    private static FeedRequestTracker createFeedRequestTracker(Session session)
    {
        try
        {
            Class trackerClass = ReflectUtil.getClassForName(FEED_REQUEST_TRACKER_IMPLEMENTATION, TalleroApiImpl.class, true);
            Constructor constructor = trackerClass.getConstructor(Session.class);
            return (FeedRequestTracker)constructor.newInstance(session);
        }
        catch(Throwable e)
        {
            throw new UnsupportedOperationException("FeedRequestTracker not found, check CLASSPATH", e);
        }
    }
    
    
    
    
    
    //-----------------------------------------------------------------
    // *   CONNECTION STATUS
    //-----------------------------------------------------------------
    
    /**
     * Publishes a new connection status to the listeners, and finishes a pending dispose once disconnected.
     */
    void setConnectionStatus(ConnectionStatus newConnectionStatus)
    {
        // Ignores a status equal to the current one. Otherwise it swaps the status, snapshots the
        // listeners and calls notifyAll under the lock, so waiters in connect and disconnect
        // recheck at once. Listeners are then called outside the lock with the old and new status,
        // each failure handled separately. Finally it finishes a dispose that began while
        // connected.
        log.debugCall("setConnectionStatus", newConnectionStatus);
        boolean dispose;
        ConnectionStatus old;
        ConnectionStatusListener[] listeners;
        synchronized(this)
        {
            if(_connectionStatus.equals(newConnectionStatus))
            {
                return;
            }
            // Disposal is due when the new status is disconnected and dispose has already run. It
            // is computed inside the lock, together with the swap.
            dispose = !newConnectionStatus.isConnected() && _disposed;
            old = _connectionStatus;
            _connectionStatus = newConnectionStatus;
            listeners = _csListeners;
            // notifyAll must be called while holding the monitor, which is why it sits inside this
            // block.
            notifyAll();
        }
        
        for(ConnectionStatusListener listener : listeners)
        {
            try
            {
                listener.connectionStatusChanged(this, old, newConnectionStatus);
            }
            catch(RuntimeException e)
            {
                ExceptionUtil.handleExceptionOrLog(e, log);
            }
        }
        
        if(dispose)
        {
            disposeChildren();
        }
    }
    
    public synchronized ConnectionStatus getConnectionStatus()
    {
        return _connectionStatus;
    }
    
    public synchronized void addConnectionStatusListener(ConnectionStatusListener listener)
    {
        // This replaces the array under the lock, so a notification pass already running keeps
        // using its own snapshot.
        _csListeners = (ConnectionStatusListener[])ArrayUtil.add(_csListeners, listener);
    }
    
    public synchronized void removeConnectionStatusListener(ConnectionStatusListener listener)
    {
        _csListeners = (ConnectionStatusListener[])ArrayUtil.remove(_csListeners, listener);
    }
    
    public void sessionConnecting(Session session)
    {
        // Do nothing
    }
    
    public void sessionConnected(Session session, Connection connection)
    {
        // Nothing is published yet: the status changes only once authentication succeeds.
        log.info("connect: connection established; authenticating...");
    }
    
    public void sessionAuthenticated(Session session, Connection connection)
    {
        log.info("connect: authenticated");
        // Authentication, not the raw connection, is what marks the instance as connected for
        // connect's polling loop.
        setConnectionStatus(new com.tallero.api.ConnectionStatusImpl(0, 0));
    }
    
    public void sessionConnectFailed(Session session, Throwable cause)
    {
        // The failure cause recorded here is what connect compares against the cause seen before
        // its call. The reconnector's next attempt is stored alongside it.
        setConnectionStatus(new ConnectionStatusImpl(cause, session.getReconnector().getNextAttempt()) );
    }
    
    public void sessionDisconnected(Session session, Connection connection, Throwable cause)
    {
        // A disconnected status with a cause is what ends disconnect's loop and triggers
        // disposeChildren after dispose.
        setConnectionStatus(new ConnectionStatusImpl(cause, session.getReconnector().getNextAttempt()) );
    }
    
    public void sessionLatencyDataPoint(Session session, Connection connection, int timeMillis)
    {
        // Each latency sample publishes a status built from the round-trip time and the session's
        // time correction, and notifies listeners whenever it differs from the current one.
        setConnectionStatus( new ConnectionStatusImpl(timeMillis, session.getTimeMilliCorrection()) );
    }
    
    public void sessionClockSkewDataPoint(Session session, Connection connection, long clockSkew)
    {
        // Do nothing
    }
    
    /**
     * An eight-character string is parsed with no separator characters; any other length may use
     * '-' or '/' as separators. A parse failure becomes an ApiUsageException quoting the input,
     * while a null string throws NullPointerException from length().
     */
    private static Day parseDay(String dateString) throws ApiUsageException
    {
        try
        {
            return Day.parseYMD(dateString, dateString.length() == 8 ? "" : "-/");
        }
        catch(ParseException e)
        {
            throw new ApiUsageException("API USAGE ERROR: Invalid date format '" + dateString + "'");
        }
    }
    
    
    /**
     * Both debug panes are loaded by class name, so their classes are needed only when this window
     * is requested. Any failure goes back to the constructor's catch, before the frame is shown.
     */
    private void openDebugFrame() throws Exception
    {
        JFrame f = new JFrame("Tallero Debug Window");
        Object dPane = Class.forName("com.sydatro.client.SessionDebugPane").getConstructor(new Class[]{Session.class}).newInstance(_session);
        Object dPane2 = Class.forName("com.sydatro.client.net.NetConnectionDebugPane").getConstructor(new Class[]{Session.class}).newInstance(_session);
        final JSplitPane sPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, (Component)dPane, (Component)dPane2);
        sPane.setDividerLocation(0.5);
        
        // Closing the frame disposes both panes, which the frame's DISPOSE_ON_CLOSE setting alone
        // would not do.
        f.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent aEvt)
            {
                ((Disposable)sPane.getTopComponent()).dispose();
                ((Disposable)sPane.getBottomComponent()).dispose();
            }
        });
        
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(sPane);
        
        f.setSize(1000, 700);
        f.setVisible(true);
        
    }
    
}

//=================================================================
