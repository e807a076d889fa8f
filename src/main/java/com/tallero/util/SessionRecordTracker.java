package com.tallero.util;

import com.tallero.security.SessionRecordPrincipal;
import com.tallero.sess.SessionRecordPKSet;
import com.sydatro.client.Connection;
import com.sydatro.client.Session;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.WeakHashMap;

/**
 * Tracks one session and gathers the session-record key from its principal on creation and after
 * each authentication. The set only grows; a key already present fires no event.
 */
public class SessionRecordTracker extends Session.Adapter {

  /**
   * Keys are weak, so an entry goes away once its session is collected.
   */
  private static final WeakHashMap instancesBySession = new WeakHashMap ();

  /**
   * Gets the {@link SessionRecordTracker} singleton for the given <code>sess</code>.
   * The singleton will be garbage collected when <code>sess</code> is garbage collected.
   * <p>The singleton will start tracking <code>sess</code> as soon as it is instantiated; to add a {@link java.beans.PropertyChangeListener} without
   * missing property changes, use the following pattern:</p>
   * <pre>
   * final PropertyChangeListener listener = new PropertyChangeListener() {
   *   public void propertyChange ( PropertyChangeEvent evt ) {
   *     // handle property change
   *   }
   * };
   *
   * final Runnable runnable = new Runnable() {
   *   public void run() {
   *     final SessionRecordTracker tracker = SessionRecordTracker.getInstance ( sess );
   *     tracker.addPropertyChangeListener ( listener ); // listener is now added
   *     listener.propertyChange ( new PropertyChangeEvent ( tracker, "sessionRecords", tracker.getSessionRecords(), tracker.getSessionRecords() ) );
   *   }
   * };
   * sess.invokeLater ( runnable );
   * </pre>
   *
   * @param sess the session to track
   * @return the tracker for <code>sess</code>
   */
  public static SessionRecordTracker getInstance ( Session sess ) {
    final SessionRecordTracker tracker;
    // Locked so that concurrent callers never create two trackers for the same session, each
    // registering its own session listener.
    synchronized ( instancesBySession ) {
      tracker = (SessionRecordTracker) instancesBySession.get ( sess );
      if ( tracker == null ) {
        final SessionRecordTracker sessionRecordTracker = new SessionRecordTracker ( sess );
        instancesBySession.put ( sess, sessionRecordTracker );
        return sessionRecordTracker;
      }
    }
    return tracker;
  }

  private SessionRecordPKSet _sessionRecords = SessionRecordPKSet.EMPTY;
  private final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport ( this );

  private SessionRecordTracker ( Session sess ) {
    // Registering before the initial update means a later authentication is not missed. The
    // initial update fires before anyone can add a listener, hence the pattern in getInstance's
    // documentation.
    sess.addSessionListener ( this );
    updateFrom ( sess );
  }

  @Override
  public void sessionAuthenticated ( Session session, Connection connection ) {
    updateFrom ( session );
  }

  private void updateFrom ( Session session ) {
    final SessionRecordPrincipal sessionRecordPrincipal = SessionRecordPrincipal.getSessionRecordPrincipal ( session.getPrincipals () );
    // A session without a session-record principal leaves the set and listeners untouched.
    if ( sessionRecordPrincipal != null ) {
      if ( ! _sessionRecords.contains ( sessionRecordPrincipal.getSessionRecord () ) ) {
        final SessionRecordPKSet oldValue = _sessionRecords;
        // The field is pointed at the result of withAdd, and the previous reference is kept as the
        // event's old value.
        _sessionRecords = (SessionRecordPKSet) _sessionRecords.withAdd ( sessionRecordPrincipal.getSessionRecord () );
        _propertyChangeSupport.firePropertyChange ( "sessionRecords", oldValue, _sessionRecords );
      }
    }
  }

  public SessionRecordPKSet getSessionRecords () {
    return _sessionRecords;
  }

  public void addPropertyChangeListener ( PropertyChangeListener listener ) {
    _propertyChangeSupport.addPropertyChangeListener ( listener );
  }

  public void addPropertyChangeListener ( String propertyName, PropertyChangeListener listener ) {
    _propertyChangeSupport.addPropertyChangeListener ( propertyName, listener );
  }

  public void removePropertyChangeListener ( PropertyChangeListener listener ) {
    _propertyChangeSupport.removePropertyChangeListener ( listener );
  }

  public void removePropertyChangeListener ( String propertyName, PropertyChangeListener listener ) {
    _propertyChangeSupport.removePropertyChangeListener ( propertyName, listener );
  }

}
