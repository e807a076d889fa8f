package com.sydatro.client;

import com.sydatro.client.net.NetConnection;
import com.sydatro.client.security.PAPAuthenticationCallback;
import com.sydatro.client.security.PasswordAuthenticationModule;
import com.sydatro.log.LoggingContext;
import com.sydatro.security.PKIFactory;
import com.sydatro.security.PKIToken;
import com.sydatro.security.SmartCardAuthenticationModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Provide simple utility methods for logging a Session in without a
 * graphical user interface.
 */
public class HeadlessLogin {
  private static LoggingContext log = LoggingContext.Factory.create(HeadlessLogin.class);

  /**
   * When null, messages go to the log instead.
   */
  private static PrintStream _out = null;

  // No instances.
  private HeadlessLogin() {
  }

  /**
   * Direct output to the given stream.  By default, everything goes
   * to the log.
   */
  public static void setOut(PrintStream out) {
    _out = out;
  }

  /**
   * Register a password authentication scheme with the Session if a password
   * is given, then connect. Returns false if the password scheme cannot be
   * added.
   *
   * @param session The session to be configured.
   * @param login The user name.
   * @param pswd The password, or null to add no password scheme.
   * @param url The protocol, hostname (and optional port) of the server.
   * @param userAgent The display name for this client.
   */
  public static boolean launch(Session session, String login, char[] pswd, String url, String userAgent) {
    if (pswd != null) {
      try {
        addPasswordAuthScheme(session, pswd);
      } catch (IllegalArgumentException ie) {
        if (_out != null)
          _out.println(ie.getMessage());
        else
          log.info("launch: " + ie.getMessage());
        return(false);
      }
    }

    return launch(session, url, login, userAgent);
  }

  /**
   * Both callbacks are built from the same password array.
   */
  private static void addPasswordAuthScheme(Session session, char[] pswd) {
    session.addAuthenticationScheme(PasswordAuthenticationModule
        .createCallback(pswd));
    // Support PAP (Password Authentication Protocol) as well.
    session.addAuthenticationScheme(new PAPAuthenticationCallback(pswd));
  }

  /**
   * Connect to the server designated by the url argument, with the specified
   * authentication scheme(s) already added. Block until the connection
   * succeeds or fails.
   */
  public static boolean launch(Session session, String url, String login,
      String userAgent) {
    if (_out != null)
      _out.println("Connecting...");
    else
      log.info("launch: Connecting...");

    // All settings and the listener are in place before beginConnect, so no session event is
    // missed.
    session.setConnectionFactory(new NetConnection.Factory());
    session.setLogin(login);
    session.setUserAgent(userAgent);
    session.setURL(url);

    final boolean[] res = new boolean[] { false };
    final boolean[] done = new boolean[] { false };
    session.addSessionListener(new Session.Adapter() {
      public void sessionConnected(Session s, Connection conn) {
        if (_out != null)
          _out.println("Connected.  Authenticating...");
        else
          log.info("launch: Connected.  Authenticating...");
      }

      public void sessionAuthenticated(Session s, Connection conn) {
        done("Success", true);
      }

      public void sessionConnectFailed(Session s, Throwable cause) {
        done("Unable to connect to server"
            + ((cause == null) ? "" : (": " + cause.getMessage())), false);
      }

      public void sessionDisconnected(Session s, Connection conn,
          Throwable thr) {
        done("Rejected by server" + ((thr == null) ? "" : (": " + thr.getMessage())), false);
      }

      // Removes the listener, so the first outcome wins. Success installs a SessionShutdownHook;
      // failure sets the reconnector's backoff schedule to null.
      void done(String msg, boolean result) {
        if (_out != null)
          _out.println(msg);
        else
          log.info("launch: " + msg);
        session.removeSessionListener(this);
        if (result) {
          new SessionShutdownHook(session);
        } else {
          session.getReconnector().setBackoffSchedule(null);
        }
        synchronized (done) {
          done[0] = true;
          res[0] = result;
          done.notifyAll();
        }
      }
    });
    session.beginConnect();
    // No timeout, and interrupts are ignored; only a session event ends this wait.
    synchronized (done) {
      while (!done[0]) {
        try {
          done.wait();
        } catch (InterruptedException ie) {
        }
      }
      return (res[0]);
    }
  }

  /**
   * Prompt the user for any unset data fields, connect to the server,
   * and block until the connection fails or succeeds.
   *
   * @param session The session to be configured.
   * @param login The user name, if any.
   * @param pswd The password, if any.
   * @param tokenId The Smart Card serial number, if any.
   * @param urls A list of servers.  If there is more than one, the user
   *  must choose one.
   * @param userAgent The display name for this client.
   */
  public static boolean launchWithPrompts(Session session, String login,
      char[] pswd, String tokenId, String[] urls, String userAgent) {
    String username, serverURL;
    char[] password;
    try {
      BufferedReader inreader = new BufferedReader(new InputStreamReader(System.in));
      username = promptForUsername(inreader, login);
      password = promptForPassword(System.in, pswd); // no buffering for pswd
      addPasswordAuthScheme(session, password);

      // Clear the password.
      Arrays.fill(password, '\000');

      // See if PKI is configured, and if so add a PKI token at a user's
      // selection.
      PKIFactory.setListenerThreadModel(session.getThreadModel());
      if (PKIFactory.getFactoryInstance().isConfigured()) {
        PKIToken token = promptForToken(inreader, tokenId);
        if (token != null) {
          SmartCardAuthenticationModule.AuthCallback smartCardCallback = SmartCardAuthenticationModule
              .createCallback(token);
          smartCardCallback.selfTest();
          session.addAuthenticationScheme(smartCardCallback);
        }
      }
      serverURL = promptForServerUrl(inreader, urls);
    } catch (Exception ex) {
      System.out.println("Login failed: " + ex);
      return (false);
    }

    return launch(session, serverURL, username, userAgent);
  }

  private static String promptForUsername(BufferedReader inreader,
      String defaultUsername) throws IOException {
    if (defaultUsername == null || defaultUsername.length() == 0) {
      System.out.print("User name: ");
      return (inreader.readLine());
    }

    System.out.print("User name [" + defaultUsername + "]: ");
    String enteredUsername = inreader.readLine();

    return ((enteredUsername.length() == 0) ? defaultUsername
        : enteredUsername);
  }

  private static char[] promptForPassword(InputStream in, char[] defaultPassword)
      throws IOException {
    if (defaultPassword == null || defaultPassword.length == 0) {
      System.out.print("Password: ");
      return (readPassword(in));
    }

    System.out.print("Password [********]: ");
    char[] enteredPassword = readPassword(in);

    // A clone is returned because launchWithPrompts zeroes the returned array; the caller's
    // default stays intact.
    return ((enteredPassword.length == 0) ? defaultPassword.clone()
        : enteredPassword);
  }

  private static PKIToken promptForToken(BufferedReader inputReader,
      String defaultSelection) throws IOException {
    // Display a list of SmartCard serial numbers and let the user choose.
    // Find the list item that matches the default string, if there is
    // a default string.
    System.out.println("Loading Smart Card list...");
    PKIToken[] tokens = blockForTokens();
    if (tokens.length == 0) {
      System.out.println("Smart Card ID: None Available");
      return (null);
    }

    // The default is the token whose ID matches defaultSelection, or the first token when none was
    // given. A default that matches no token leaves no default.
    String defaultToken = null;
    for (int i = 0; i < tokens.length; ++i) {
      String curTokenId = tokens[i].getID();
      if (defaultSelection != null && defaultSelection.equals(curTokenId))
        defaultToken = defaultSelection;
      // fall back to picking the first item as the default
      if (defaultSelection == null && i == 0)
        defaultToken = curTokenId;
      System.out.println("(" + curTokenId + ") " + tokens[i].getLabel());
    }

    // Read the selection.
    String choice;
    if (defaultToken == null) {
      System.out.print("Smart Card ID: ");
      choice = inputReader.readLine();
    } else {
      System.out.print("Smart Card ID [" + defaultToken + "]: ");
      choice = inputReader.readLine();
      if (choice.length() == 0)
        choice = defaultToken;
    }

    // Scan the list for a match.
    for (int i = 0; i < tokens.length; ++i) {
      if (choice.equals(tokens[i].getID()))
        return (tokens[i]);
    }

    // An unmatched choice gives null, so no smart-card scheme is added.
    return (null);
  }

  private static String promptForServerUrl(BufferedReader inputReader,
      String[] urls) throws IOException {
    if (urls == null || urls.length == 0) {
      System.out.print("Server URL: ");
      return (inputReader.readLine());
    }

    if (urls.length == 1) {
      System.out.print("Server URL [" + urls[0] + "]: ");
      String choiceStr = inputReader.readLine();
      return ((choiceStr.length() == 0) ? urls[0] : choiceStr);
    }

    for (int i = 0; i < urls.length; ++i)
      System.out.println("(" + (i + 1) + ") " + urls[i]);
    // A number from 1 to n picks from the list; for example, "2" gives urls[1]. Any text that does
    // not parse as an int is taken as a URL.
    System.out.print("Server URL (Enter 1-" + urls.length + " or URL) [1]: ");
    String choiceStr = inputReader.readLine();
    if (choiceStr.length() == 0)
      return (urls[0]);

    int choice;
    try {
      choice = Integer.parseInt(choiceStr);
    } catch (NumberFormatException ne) {
      // not a number; assume URL
      return (choiceStr);
    }
    return (urls[choice - 1]);
  }

  private static PKIToken[] blockForTokens() {
    ThreadModel threadModel = PKIFactory.getListenerThreadModel();
    // With no thread model, or when already inside it, read the tokens directly. Waiting here
    // would block the thread that delivers the events.
    if (threadModel == null || threadModel.isInThreadModel())
      return (PKIFactory.getFactoryInstance().getTokens());

    // Outside the listener thread model: register a listener and wait for
    // the factory to deliver the token list.
    final Object[] result = new Object[] { null };
    PKIToken.Listener listener = new PKIToken.Listener() {
      public void tokenEvent(PKIFactory factory, int eventType, PKIToken token) {
        // Only READY_STATE_CHANGED events are acted on, and only once the factory is ready. The
        // listener then removes itself.
        if (eventType != PKIToken.Event.READY_STATE_CHANGED)
          return;
        if (factory.isReady()) {
          synchronized (result) {
            result[0] = factory.getTokens();
            result.notifyAll();
          }
          factory.removeListener(this);
        }
      }
    };
    PKIFactory.getFactoryInstance().addListener(listener, true, false);

    // now wait for a token callback to fill in the token list.
    synchronized (result) {
      // Loops until the list arrives; interrupts are ignored.
      while (result[0] == null) {
        try {
          result.wait();
        } catch (InterruptedException ie) {
        }
      }
    }
    return ((PKIToken[]) result[0]);
  }

  /**
   * Read a password from the given (buffered or unbuffered) InputStream and
   * store the data in a char array, to minimize the time that data remains not
   * cryptographically protected.
   *
   * @param in
   *          The input stream to read.
   * @return The password as a char array.
   */
  public static char[] readPassword(InputStream in) throws IOException {
    // Each byte read becomes one char, with no charset decoding. Input ends at end of stream, LF,
    // CR LF, or CR at end of stream. A CR followed by any other byte is kept, and that byte is
    // pushed back to be read next.
    char[] reading = new char[128];
    int nread, limit = reading.length;
    for (nread = 0;;) {
      char[] temp;
      boolean done = false;
      int b;

      switch (b = in.read()) {
      case -1:
      case '\n':
        done = true;
        break;
      case '\r':
        int next = in.read();
        if (next == -1 || next == '\n')
          done = true;
        else {
          if (!(in instanceof PushbackInputStream))
            in = new PushbackInputStream(in);
          ((PushbackInputStream) in).unread(next);
        }
        break;
      }
      if (done)
        break;

      // limit counts the free slots left. At the 129th char it reaches -1, the buffer grows to
      // 256, and limit becomes 256 - 128 - 1 = 127, since this char takes a slot. The old buffer
      // is blanked so no stray copy keeps the text.
      if (--limit < 0) {
        temp = new char[nread + 128];
        limit = temp.length - nread - 1;
        System.arraycopy(reading, 0, temp, 0, nread);
        Arrays.fill(reading, ' ');
        reading = temp;
      }
      reading[nread++] = (char) b;
    }

    // An empty line or immediate end of stream gives a length-0 array, which promptForPassword
    // treats as "use the default".
    if (nread == 0)
      return (new char[0]);

    // Returns an exact-length copy, and the working buffer is blanked.
    char[] temp = new char[nread];
    System.arraycopy(reading, 0, temp, 0, nread);
    Arrays.fill(reading, ' ');
    return (temp);
  }
}
