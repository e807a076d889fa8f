package com.tallero.util;

import com.tallero.cbo.TalleroIOUtil;
import com.tallero.security.ActivationPrincipal;
import com.tallero.security.PasswordChangePrincipal;
import com.tallero.security.SecurityUtil;
import com.sydatro.client.CleanCloseException;
import com.sydatro.client.CommandUsageException;
import com.sydatro.client.Connection;
import com.sydatro.client.HeadlessLogin;
import com.sydatro.client.Session;
import com.sydatro.client.SessionImpl;
import com.sydatro.client.SessionReconnector;
import com.sydatro.client.SingleThreadModel;
import com.sydatro.client.net.NetConnection;
import com.sydatro.client.net.SSLPacketTransportClient;
import com.sydatro.client.net.SocketPacketTransportClient;
import com.sydatro.client.security.PAPAuthenticationCallback;
import com.sydatro.exception.CancelByClientException;
import com.sydatro.exception.CommandStatusUnknownException;
import com.sydatro.exception.InsufficientPrivilegesException;
import com.sydatro.exception.InvalidKeyException;
import com.sydatro.exception.NetworkFailureException;
import com.sydatro.exception.RowCountExceededException;
import com.sydatro.exception.ServiceFailureException;
import com.sydatro.exception.ServiceUnavailableException;
import com.sydatro.exception.TimeoutException;
import com.sydatro.exception.UsageException;
import com.sydatro.util.ReflectUtil;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Holds login settings in three layers and uses them to configure and log in a Session. Lookups
 * read the primary properties first, then the file properties, which fall back to the defaults.
 */
public final class TalleroLogin {
    //
    // static
    //

    static {
        // CBO initialization
        PAPAuthenticationCallback.setSharedSecret(new byte[]
            {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
              (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});

        // The static block runs once, before any instance exists, so every login path sees this
        // setup.
        TalleroIOUtil.initialize();

        // Reference these classes here so that they are loaded early.
        List<Class<?>> classList = Arrays.asList(
            SecurityUtil.class,
            CancelByClientException.class,
            CommandStatusUnknownException.class,
            InsufficientPrivilegesException.class,
            InvalidKeyException.class,
            NetworkFailureException.class,
            RowCountExceededException.class,
            ServiceFailureException.class,
            ServiceUnavailableException.class,
            TimeoutException.class,
            UsageException.class,
            CommandUsageException.class,
            CleanCloseException.class,
            CleanCloseException.class,
            SocketPacketTransportClient.class,
            SSLPacketTransportClient.class);
        
        // keeps the list above from being optimized away
        if (classList.hashCode() == 0xDEADBEEF) {
            System.out.println("Extraordinary coincidence detected.");
        }
    }

    //
    // constants
    //

    public static final String TALLERO_PROPERTIES_PROPERTY          = "tallero.properties";           // String(URL)
    public static final String TALLERO_USERNAME_PROPERTY            = "tallero.username";             // String
    public static final String TALLERO_PASSWORD_PROPERTY            = "tallero.password";             // String
    /**
     * Values are split on runs of commas and whitespace: "a, b c" gives {"a", "b", "c"}.
     */
    public static final String TALLERO_SERVER_URL_PROPERTY          = "tallero.serverUrl";            // String(comma- or space-delim list)
    /**
     * Whitespace also separates entries when parsed. An unparsable value makes the default
     * schedule apply.
     */
    public static final String TALLERO_BACKOFF_SCHEDULE_PROPERTY    = "tallero.backoff.schedule";     // String(comma-delim list of int milliseconds)
    public static final String TALLERO_EXIT_IF_CANNOT_RECONNECT_PROPERTY
                                                                      = "tallero.exit.if.cannot.reconnect"; // boolean: default=false
    public static final String TALLERO_PASSTYPE_PROPERTY            = "tallero.passtype";             // String
    public static final String TALLERO_HEADLESS_PROPERTY            = "tallero.headless";             // boolean
    public static final String TALLERO_AUTOLOGIN_PROPERTY           = "tallero.autologin";            // boolean: automatically logon if possible
    public static final String TALLERO_FOLLOW_REDIRECTS_PROPERTY    = "tallero.follow.redirects";     // boolean
    public static final String TALLERO_ALTERNATE_URLS_PROPERTY      = "tallero.alternateUrls";        // String(comma- or space-delim list)
    public static final String TALLERO_INIT_CLASSES_PROPERTY        = "tallero.init.classes";         // String(comma-delim list)
    public static final String TALLERO_CONNECTION_FACTORY_PROPERTY  = "tallero.connection.factory";   // String: Connection.Factory class name

    //
    // members
    //

    private final String _appName;
    /**
     * Highest-precedence layer. With fromProperties this is the caller's own Properties object,
     * and the setters write into it.
     */
    private final Properties _primaryProps;
    /**
     * Lookups fall through to this layer, which in turn falls back to _defaultProps.
     */
    private final Properties _fileProps;
    private final Properties _defaultProps;

    //
    // factory methods
    //
    
    /**
     * Creates a TalleroLogin tha uses the given application name but otherwise uses default settings
     * that are not initially configured with System properties or properties file values.
     *
     * @param  appName
     * @return TalleroLogin
     */
    public static TalleroLogin create(final String appName) {
        // Both the primary and file layers fall back to the same defaults, so setDefault* values
        // show through either one.
        Properties defaultProps = new Properties();
        Properties primaryProps = new Properties(defaultProps);
        return new TalleroLogin(appName, primaryProps, new Properties(defaultProps), defaultProps);
    }

    /**
     * Creates a TalleroLogin using System properties to initialize the settings.
     *
     * @param  appName
     * @return TalleroLogin
     */
    public static TalleroLogin fromSystemProperties(String appName) {
        return fromProperties(appName, System.getProperties());
    }

    public static TalleroLogin fromProperties(String appName, Properties systemProps) {
        // create default settings
        Properties defaultProps = new Properties();

        // load tallero properties from "tallero.properties" property, if specified
        Properties fileProps = new Properties(defaultProps);
        // The file path is taken only from the given properties, never from the file itself.
        String propertiesPath = systemProps.getProperty(TALLERO_PROPERTIES_PROPERTY);
        if (propertiesPath != null) {
            try {
                // Relative paths resolve against the working directory through the "file:."
                // context, while absolute URLs are used as given.
                URL contextURL = new URL("file:.");
                URL propertiesURL = new URL(contextURL, propertiesPath);
                // A missing or unreadable file is ignored, which leaves only the defaults in this
                // layer.
                fileProps.load(propertiesURL.openStream());
            } catch (IOException e) {
                // ignore
            }
        }

        // the given props always take precedence
        return new TalleroLogin(appName, systemProps, fileProps, defaultProps);
    }

    private TalleroLogin(String appName, Properties primaryProps, Properties fileProps, Properties defaultProps) {
        _appName = appName;
        _primaryProps = primaryProps;
        _fileProps = fileProps;
        _defaultProps = defaultProps;
    }

    
    //
    // Default instance class
    //

    /**
     * Creates an isolated session with its own session thread.
     *
     * @return Session - isolated
     *
     * @see com.sydatro.client.Session#getInstance()
     * @see com.sydatro.client.Session#setInstance(Session)
     */
    public Session createIsolatedSession()
    {
        SingleThreadModel model = new SingleThreadModel(_appName + " session thread");
        model.setQueueMonitoringEnabled(true);
        return new SessionImpl(model);
    }

    //
    // Setting and getting headless value
    //

    /**
     * Tests if there is a Graphics Environment available and if not returns true.
     * Also tests if the tallero.headless property is true, and returns that.
     *
     * @return boolean
     * @see   java.awt.HeadlessException
     */
    public boolean isHeadless()
    {
        // Without a display the result is headless whatever the property says.
        if (GraphicsEnvironment.isHeadless())
            return true;
        
        // A missing value reads as false.
        return getBoolean(TALLERO_HEADLESS_PROPERTY);
    }

    /**
     * Sets the "tallero.headless" property to given state
     * Default value is "false".           
     *
     * @param headless - desired headless state
     */
    public void setHeadless(boolean headless) {
        setBoolean(TALLERO_HEADLESS_PROPERTY, headless);
    }

    /**
     * Sets the default "tallero.headless" property to the given state.
     *
     * @param   headless - false if user wishes to login using GUI, true otherwise
     */
    public void setDefaultHeadless(boolean headless) {
        setDefaultBoolean(TALLERO_HEADLESS_PROPERTY, headless);
    }

    //
    // Setting and getting autoLogin value
    //

    /**
     * Returns the tallero.autologin property value,
     * whether to automatically attempt a headless login, if possible.
     *
     * @return boolean
     */
    public boolean isAutoLogin()
    {
        return getBoolean(TALLERO_AUTOLOGIN_PROPERTY);
    }

    /**
     * Sets the "tallero.autologin" property to given state
     * Default value is "false".           
     *
     * @param autoLogin - desired autoLogin state
     */
    public void setAutoLogin(boolean autoLogin) {
        setBoolean(TALLERO_AUTOLOGIN_PROPERTY, autoLogin);
    }

    /**
     * Sets the default "tallero.autologin" property to the given state.
     *
     * @param   autoLogin - desired autoLogin state
     */
    public void setDefaultAutoLogin(boolean autoLogin) {
        setDefaultBoolean(TALLERO_AUTOLOGIN_PROPERTY, autoLogin);
    }

    //
    // Setting and getting initial Username/Password
    //

    /**
     * Returns tallero.username property value
     *
     * @return String
     */
    public String getInitialUsername()
    {
        return getString(TALLERO_USERNAME_PROPERTY);
    }

    /**
     * Sets the "tallero.username" property to given username.
     *
     * @param username - desired initial login Session username property
     */
    public void setInitialUsername(String username) {
        setString(TALLERO_USERNAME_PROPERTY, username);
    }

    /**
     * Sets the default "tallero.username" property to the given username.
     *
     * @param   username - desired initial login Session username property
     */
    public void setDefaultInitialUsername(String username) {
        setDefaultString(TALLERO_USERNAME_PROPERTY, username);
    }


    /**
     * Returns tallero.password property value
     *
     * @return String
     */
    public String getInitialPassword()
    {
        return getString(TALLERO_PASSWORD_PROPERTY);
    }


    /**
     * Sets the "tallero.password" property to given password.
     *
     * @param password - desired initial login Session password property
     */
    public void setInitialPassword(String password) {
        setString(TALLERO_PASSWORD_PROPERTY, password);
    }

    /**
     * Sets the default "tallero.password" property to the given password.
     *
     * @param   password - desired initial login Session password property
     */
    public void setDefaultInitialPassword(String password) {
        setDefaultString(TALLERO_PASSWORD_PROPERTY, password);
    }

    /**
     * Returns tallero.passtype property value
     *
     * @return String
     */
    public String getInitialPasstype() {
        return getString(TALLERO_PASSTYPE_PROPERTY);
    }

    /**
     * Sets the "tallero.passtype" property to given passtype.
     *
     * @param passtype - desired initial login Session passtype property
     */
    public void setInitialPasstype(String passtype) {
        setString(TALLERO_PASSTYPE_PROPERTY, passtype);
    }

    /**
     * Sets the default "tallero.passtype" property to the given passtype.
     *
     * @param   passtype - desired default passtype property
     */
    public void setDefaultInitialPasstype(String passtype) {
        setDefaultString(TALLERO_PASSTYPE_PROPERTY, passtype);
    }

    //
    // Server URL
    //
    
    /**
     * Returns the string value of the tallero.serverUrl property
     *
     * @return String
     */
    public String getServerUrlString() {
        return getString(TALLERO_SERVER_URL_PROPERTY);
    }

    /**
     * Sets the "tallero.serverUrl" property to given serverUrl.
     *
     * @param serverUrl - desired serverUrl
     */
    public void setServerUrlString(String serverUrl) {
        setString(TALLERO_SERVER_URL_PROPERTY, serverUrl);
    }

    /**
     * Sets the default "tallero.serverUrl" property to the given serverUrl.
     *
     * @param   serverUrl - desired default serverUrl.
     */
    public void setDefaultServerUrlString(String serverUrl) {
        setDefaultString(TALLERO_SERVER_URL_PROPERTY, serverUrl);
    }

    //
    // Other
    //

    /**
     * @return
     *      the entity running this session
     */
    public String getAppName() {
        return _appName;
    }

    /**
     * @return
     *      the complete user agent string for this appName
     */
    public String getUserAgent() {
        return createUserAgentName(_appName);
    }

    /**
     * Returns the ordered list of server URLs to be used for the first
     *  connection attempt.
     * Note: Uses  tallero.serverUrl property value
     *
     * @see #getServerUrlString
     *
     * @return String[]
     */
    public String[] getServerUrlList()
    {
        String serverUrl = getServerUrlString();
        // A null value gives an empty array, never null.
        return serverUrl == null ? new String[0] : serverUrl.split("[,\\s]+");
    }

    /**
     * Returns a list of alternate URLs to be used for login if server redirect
     *  encountered.
     * Note: uses tallero.alternateUrls property value
     *
     * @see #setAlternateUrlsString
     *
     * @return String
     */
    public String getAlternateUrlsString() {
        return getString(TALLERO_ALTERNATE_URLS_PROPERTY);
    }

    /**
     * Sets the "tallero.alternateUrls" property
     *
     * @param alternateUrls - desired alternate URL list
     */
    public void setAlternateUrlsString(String alternateUrls) {
        setString(TALLERO_ALTERNATE_URLS_PROPERTY, alternateUrls);
    }

    /**
     * Sets the default "tallero.alternateUrls" property
     *
     * @param   alternateUrls - desired default alternate URL list
     */
    public void setDefaultAlternateUrlsString(String alternateUrls) {
        setDefaultString(TALLERO_ALTERNATE_URLS_PROPERTY, alternateUrls);
    }

    /**
     * Returns the ordered list of Alt-URLs to be used for redirect.
     *
     * @see #getAlternateUrlsString
     *
     * @return String[]
     */
    public String[] getAlternateUrlList()
    {
        String urls = getAlternateUrlsString();
        return urls == null ? new String[0] : urls.split("[,\\s]+");
    }

    public String getBackoffScheduleString() {
        // This is the same primary-then-file lookup as getString.
        String str = _primaryProps.getProperty(TALLERO_BACKOFF_SCHEDULE_PROPERTY);
        if (str == null)
            str = _fileProps.getProperty(TALLERO_BACKOFF_SCHEDULE_PROPERTY);
        return str;
    }

    /**
     * Sets the reconnect backoff schedule as a comma- or whitespace-delimited list of integers.
     *
     * @param schedule
     */
    public void setBackoffScheduleString(String schedule) {
        // Null removes the primary value, so the file or default value shows through again.
        if (schedule == null)
            _primaryProps.remove(TALLERO_BACKOFF_SCHEDULE_PROPERTY);
        else
            _primaryProps.setProperty(TALLERO_BACKOFF_SCHEDULE_PROPERTY, schedule);
    }

    /**
     * @return
     *      the "exit if cannot reconnect" flag
     */
    public boolean isExitIfCannotReconnect() {
        return getBoolean(TALLERO_EXIT_IF_CANNOT_RECONNECT_PROPERTY);
    }

    public void setExitIfCannotReconnect(boolean exitIfCannotReconnect) {
        setBoolean(TALLERO_EXIT_IF_CANNOT_RECONNECT_PROPERTY, exitIfCannotReconnect);
    }

    public void setDefaultExitIfCannotReconnect(boolean exitIfCannotReconnect) {
        setDefaultBoolean(TALLERO_EXIT_IF_CANNOT_RECONNECT_PROPERTY, exitIfCannotReconnect);
    }

    /**
     * @return
     *      the TALLERO_FOLLOW_REDIRECTS_PROPERTY value
     */
    public boolean isFollowRedirects() {
        return getBoolean(TALLERO_FOLLOW_REDIRECTS_PROPERTY);
    }

    public void setFollowRedirects(boolean follow) {
        setBoolean(TALLERO_FOLLOW_REDIRECTS_PROPERTY, follow);
    }

    public void setDefaultFollowRedirects(boolean follow) {
        setDefaultBoolean(TALLERO_FOLLOW_REDIRECTS_PROPERTY, follow);
    }
    
    //
    // generic settings
    //
    
    public String getString(String key) {
        String value = _primaryProps.getProperty(key);
        // The file layer answers with its own value or the default.
        return value != null ? value : _fileProps.getProperty(key);
    }
    
    public void setString(String key, String value) {
        if (value == null) {
            // A null value is removed rather than stored, because Properties, being a Hashtable,
            // rejects null values.
            _primaryProps.remove(key);
        } else {
            _primaryProps.setProperty(key, value);
        }

    }

    public void setDefaultString(String key, String value) {
        if (value == null) {
            _defaultProps.remove(key);
        } else {
            _defaultProps.setProperty(key, value);
        }
    }
    
    public boolean getBoolean(String key) {
        String str = _primaryProps.getProperty(key);
        if (str == null) {
            str = _fileProps.getProperty(key);
        }
        // Only "true", in any case, gives true. Null and any other text give false.
        return Boolean.valueOf(str).booleanValue();
    }
    
    public void setBoolean(String key, boolean value) {
        // The value always goes into the primary layer, so it overrides both file and default
        // values.
        _primaryProps.setProperty(key, Boolean.toString(value));
    }
    
    public void setDefaultBoolean(String key, boolean value) {
        _defaultProps.setProperty(key, Boolean.toString(value));
    }

    /**
     * @param   key - name of the desired timeout property (value in seconds)
     * @return  the property value in milliseconds or Integer.MAX_VALUE if no value specified
     */
    public int getTimeout(String key) {
        // The property is in seconds and may be fractional: "2.5" gives 2500 ms. A value too large
        // for int saturates at Integer.MAX_VALUE in the cast.
        String str = null;
        try {
            str = _primaryProps.getProperty(key);
            if (str != null)
                //  get timeout from primary properties
                return (int)(1000 * Double.parseDouble(str));
        } catch (Exception e) {
            //  log error and try from file
            System.err.println(key + " is invalid, using default");
            // An invalid primary value does not fail the call. The file layer and its defaults are
            // tried next.
            str = null;
        }

        try {
            str = _fileProps.getProperty(key);
            if (str != null)
                //  get timeout from file properties
                return (int)(1000 * Double.parseDouble(str));

        } catch (Exception e) {
            //  log error and return default
            System.err.println("default " + key + " is invalid, using infinity");
        }

        //  no timeout or invalid default timeout defined so no timeout
        return Integer.MAX_VALUE;
    }

    /**
     * The specified timeout in milliseconds will be stored, in seconds, in the primary properties.
     *
     * @param key
     * @param millisConnectTimeout
     */
    public void setTimeout(String key, int millisConnectTimeout) {
        // The value is stored in seconds so that getTimeout reads it back: 2500 ms is stored as
        // "2.5".
        _primaryProps.setProperty(key, Double.toString(millisConnectTimeout * .001));
    }

    public void setDefaultTimeout(String key, int millisConnectTimeout) {
        _defaultProps.setProperty(key, Double.toString(millisConnectTimeout * .001));
    }

    public String getInitClassesString() {
        String classnames = _primaryProps.getProperty(TALLERO_INIT_CLASSES_PROPERTY);
        return classnames == null ? _fileProps.getProperty(TALLERO_INIT_CLASSES_PROPERTY) : classnames;
    }

    public String getConnectionFactoryString() {
        String classname = _primaryProps.getProperty(TALLERO_CONNECTION_FACTORY_PROPERTY);
        return classname == null ? _fileProps.getProperty(TALLERO_CONNECTION_FACTORY_PROPERTY) : classname;
    }

    //
    // Session factory methods
    //

    public static Session getSession() {
        return Session.getInstance();
    }

    /**
     * Logs in with an isolated session configured from the System properties.
     *
     * @param appName
     * @return true if the login succeeded
     */
    public static boolean login(String appName) {
        try {
            // Runtime failures, such as a bad init class, are reported and turned into false.
            return fromSystemProperties(appName).login();
        } catch(RuntimeException e) {
            System.err.println("Unable to log in: " + e);
            return false;
        }
    }

    public boolean login() {
        // login() installs a new global Session, so it refuses rather than replace one that
        // already exists.
        if (Session.getInstance() != null) {
            System.err.println("Cannot call login() when Session has already been initialized");
            return false;
        }
        
        Session.setInstance(createIsolatedSession());
        return login(Session.getInstance());
    }

    public boolean login(final Session session)
    {
        String username = getInitialUsername();
        String password = getInitialPassword();
        // A missing password becomes an empty char array.
        char[] passwordChars = (password == null ? "" : password).toCharArray();
        String[] serverUrls = getServerUrlList();
        boolean headless = isHeadless();
        boolean autoLogin = isAutoLogin();
        String userAgent = getUserAgent();

        // In headless mode, if standard input cannot even be queried, prompts cannot be answered,
        // so login proceeds without them.
        if (headless && !autoLogin) {
            try {
                System.in.available();
            } catch(IOException e) {
                autoLogin = true;
            }
        }

        /*
         * apply backoff schedule
         */

        int[] backoffSchedule = getCustomBackoffSchedule();
        // A custom schedule wins. Otherwise the agent schedule applies to non-interactive or
        // headless logins and the GUI schedule applies to the rest.
        if (backoffSchedule == null) {
            backoffSchedule = (autoLogin || headless) ? SessionReconnector.DEFAULT_AGENT_BACKOFF_SCHEDULE
                    : SessionReconnector.DEFAULT_GUI_BACKOFF_SCHEDULE;
        }
        // Reconnect, redirect and alternate-URL settings are applied before init classes run and
        // before login.
        session.getReconnector().setBackoffSchedule(backoffSchedule);
        session.getReconnector().setExitIfCannotReconnect(isExitIfCannotReconnect());
        session.setFollowRedirects(isFollowRedirects());
        session.setAlternateURLs(getAlternateUrlList());

        /*
         * Initialize the classes listed in tallero.init.classes.
         */
        loadInitClasses(session);

        boolean loginSuccess;

        /*
         * perform non-interactive login or login with prompts depending on autoLogin flag
         */

        if (autoLogin) {
            // A non-interactive login needs a non-empty username and at least one server URL, and
            // it uses only the first URL.
            if (username != null && username.length() > 0 && serverUrls.length > 0) {
                loginSuccess = HeadlessLogin.launch(session, username, passwordChars, serverUrls[0],
                        userAgent);
            } else {
                System.err.println("Properties "
                        + TALLERO_USERNAME_PROPERTY + " and " + TALLERO_SERVER_URL_PROPERTY
                        + " must be set for non-interactive login (" + TALLERO_PASSWORD_PROPERTY + " may be needed as well).");
                loginSuccess = false;
            }
        } else {
            // A prompted login gets the full URL list and may run with a null username.
            loginSuccess = HeadlessLogin
                    .launchWithPrompts(session, username, passwordChars, null, serverUrls, userAgent);
        }

        // reject logins that still require a password change or activation
        if (loginSuccess) {
            Set<Principal> principals = session.getPrincipals();

            // Both checks run, so both messages can appear. Either one disconnects and fails the
            // login.
            if (PasswordChangePrincipal.getPasswordChangePrincipal(principals) != null) {
                System.err.println("The password for this User ID must be changed using the Tallero Workstation before API access will be permitted.");
                session.beginDisconnect();
                loginSuccess = false;
            }
            if (ActivationPrincipal.getActivationPrincipal(principals) != null) {
                System.err.println("This User ID must be activated using the Tallero Workstation before API access will be permitted.");
                session.beginDisconnect();
                loginSuccess = false;
            }
        }

        return loginSuccess;
    }

    //
    // user agent
    //

    public static String createUserAgentName(String appName) {
        // Format is app[; title version][; webstart version]; JRE <java.version> <bits>-bit[;
        // locale]; <os.name> <os.version> <os.arch> <n>-cpu <m>MB.
        StringBuilder sb = new StringBuilder();
        if ( appName != null && appName.length() != 0) {
            sb.append(appName);
        } else {
            // A null or empty app name shows as "-".
            sb.append("-");
        }

        Package aPackage = TalleroLogin.class.getPackage();
        if (aPackage != null && aPackage.getImplementationTitle() != null) {
            sb.append("; ").append(aPackage.getImplementationTitle());
            sb.append(' ').append(aPackage.getImplementationVersion());
        }

        String jwsVersion = System.getProperty("javawebstart.version");
        if (jwsVersion != null) {
            sb.append("; ").append(jwsVersion);
        }

        sb.append("; JRE ").append(System.getProperty("java.version"));
        // When sun.arch.data.model is unset, 32 is reported.
        String defaultDataModel = "32"; // assume
        String dataModel = System.getProperty("sun.arch.data.model", defaultDataModel);
        sb.append(' ').append(dataModel).append("-bit");

        // send the original locale
        String originalLocale = System.getProperty("original.locale", Locale.getDefault().toString());
        // An empty locale property leaves out that segment along with its separator.
        if (originalLocale.length() != 0) {
            sb.append("; ").append(originalLocale);
        }

        sb.append("; ").append(System.getProperty("os.name"));
        sb.append(' ').append(System.getProperty("os.version"));
        sb.append(' ').append(System.getProperty("os.arch"));
        sb.append(' ').append(Runtime.getRuntime().availableProcessors()).append("-cpu");
        // This is the maximum heap in whole MB by integer division: 536,870,912 bytes gives 512MB.
        sb.append(' ').append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append("MB");
        return sb.toString();
    }
    
    //
    // initialization methods
    //

    /**
     * Retrieves the backoff schedule from the properties and returns
     * the resulting backoff schedule.
     *
     * @return
     *      null if no custom backoff schedule was specified or a valid int array
     */
    public int[] getCustomBackoffSchedule() {
        String customBackoffSchedule = getBackoffScheduleString();
        if (customBackoffSchedule == null) {
            return null;
        }
        
        try {
            // "100, 200 500" gives {100, 200, 500}. One bad element, or an empty string, rejects
            // the whole schedule and null is returned.
            String[] elements = customBackoffSchedule.split("[,\\s]+");
            int[] elementInts = new int[elements.length];
            for (int i = 0; i < elements.length; i++) {
                elementInts[i] = Integer.parseInt(elements[i]);
            }
            return elementInts;
        } catch(RuntimeException e) {
            System.err.println("TalleroLogin was unable to parse tallero.backoff.schedule='" + customBackoffSchedule +"', using default schedule.");
            return null;
        }
    }

    /**
     * Retrieves the connectionFactory class name from the properties and
     * returns the resulting connection factory. An empty or unspecified value defaults to
     * "NetConnection".
     *
     * @return Connection.Factory
     */
    public Connection.Factory getConnectionFactory() {
        String classname = getConnectionFactoryString();

        // An unset or empty value gives the NetConnection factory.
        if (classname == null || classname.length() == 0) {
            return new NetConnection.Factory();
        }

        try {
            // The class needs a public no-argument constructor and must implement
            // Connection.Factory. Any failure, a failed cast included, becomes a RuntimeException
            // naming the property.
            return (Connection.Factory) ReflectUtil.getClassForName(classname).newInstance();
        } catch (Throwable e) {
            throw new RuntimeException("TalleroLogin was unable to use "
                    + TALLERO_CONNECTION_FACTORY_PROPERTY + "='" + classname + "'.", e);
        }
    }

    /**
     * Retrieves the comma-delimited or whitespace-delimited String from the tallero.init.classes
     * property and attempts to initialize those classes.
     *
     * @param session
     */
    public void loadInitClasses(Session session) {
        String classnames = getInitClassesString();
        if (classnames == null) {
            return;
        }

        for (String classname : classnames.split("[,\\s]+")) {
            // Empty tokens, such as those from a leading separator, are skipped.
            if (classname.length() != 0) {
                try {
                    Class<?> aClass = ReflectUtil.getClassForName(classname);
                    // Each class needs a public static init(Session), since it is invoked with a
                    // null target. Classes run in listed order, and the first failure stops the
                    // rest.
                    Method method = aClass.getMethod("init", new Class<?>[] { Session.class });
                    method.invoke(null, new Object[] { session });
                } catch (Throwable e) {
                    throw new RuntimeException("TalleroLogin was unable to initialize "
                            + TALLERO_INIT_CLASSES_PROPERTY + "='" + classname + "'.", e);
                }
            }
        }
    }
}
