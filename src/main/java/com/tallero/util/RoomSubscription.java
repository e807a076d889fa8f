/*
 * Keeps one cache per Session of the rooms whose active flag is TRUE, fed by a table subscription
 * and indexed both by key and by name. Each room is indexed under its fixed name, its non-empty
 * relative name, and its symbol when it is a spot room. When the subscription's task state
 * changes, reloadMappings copies the result map into both caches under this object's monitor. It
 * then works out which watched names now point at a different room, and outside the lock marks the
 * cache fresh and notifies listeners for each changed name, then all data listeners. The lookup
 * methods synchronize on the same monitor, so they never see one map refreshed and the other not.
 */
package com.tallero.util;

import com.tallero.order.Order;
import com.tallero.room.Room;
import com.tallero.room.RoomDelta;
import com.tallero.room.RoomPK;
import com.tallero.room.RoomQuery;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.Matcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance exists per Session key, created lazily through singletonHolder.
 */
public final class RoomSubscription extends AbstractWeakSingleton<Session, RoomSubscription> {

  public interface Listener {
    void roomDataChanged(RoomSubscription roomSubscription);
  }

  public interface RoomNameListener {
    void roomNameMappingChanged(RoomSubscription roomSubscription, String newRoomName, Room roomValue);
  }


  /** Logger */
  private final LoggingContext log = LoggingContext.Factory.create ( getClass() );

  private static final InstanceHolder<Session, RoomSubscription> singletonHolder = new InstanceHolder<Session, RoomSubscription>() {
    @Override
    protected RoomSubscription newInstance(Session key, InstanceHolder<Session, RoomSubscription> instanceHolder) {
      // The holder passes itself in so the superclass can link the instance back to it.
      return new RoomSubscription ( key, this );
    }
  };

  public static RoomSubscription getInstance(Session session) {
    return singletonHolder.getInstance(session);
  }

  /**
   * Resolves the default session via Session.getInstance() and delegates to the keyed overload.
   */
  public static RoomSubscription getInstance() {
    return getInstance(Session.getInstance());
  }

  private final TableSubscription<RoomPK, Room, RoomDelta> _roomSubscription;
  /**
   * Private copy of the subscription result, replaced wholesale on each reload and read only while
   * holding this monitor.
   */
  private final Map<RoomPK, Room> _valuesByKey = new HashMap<RoomPK, Room>();
  /** Note: Map<roomName, roomPK> mappings will be cached for all fixed names, all relative names, and for spots the symbol */
  private final Map<String, RoomPK> _roomByName = new HashMap<String, RoomPK>();
  /**
   * A copy-on-write list lets fireRoomDataChanged iterate while other threads add or remove
   * listeners.
   */
  private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
  /**
   * A list is never mutated once it is stored here: add and remove build a new list and swap it in
   * with putIfAbsent, replace or remove, so fireRoomNameMappingChanged can iterate without
   * locking.
   */
  private final ConcurrentMap<String, ArrayList<RoomNameListener>> _roomNameListeners = new ConcurrentHashMap<String, ArrayList<RoomNameListener>>();


  RoomSubscription(final Session session, final InstanceHolder<Session, RoomSubscription> holder) {
    super(session, holder, true);
    log.debugCall("<init>", session);

    final Query roomQuery = RoomQuery.active ().isEqual ( Boolean.TRUE );
    _roomSubscription =
      new TableSubscription<RoomPK, Room, RoomDelta> ( roomQuery, Integer.MAX_VALUE ) {
        @Override
        public void clientTaskStateChanged (int oldTaskState, int newTaskState ) {
          RoomSubscription.this.waitUntilFullyInitialized ();
          // reload when entering task state 4, mark stale when leaving it
          if ( newTaskState == 4 ) {
            RoomSubscription.this.reloadMappings ();
          } else if ( oldTaskState == 4 ) {
            RoomSubscription.this.setFresh ( false );
          }
        }
      };
    // Executing the subscription here means state callbacks can arrive as soon as construction
    // reaches this line.
    session.execute ( _roomSubscription, Integer.MAX_VALUE );
  }

  @Override
  public void disconnect() {
    log.debugCall("disconnect");
    // The subscription is disconnected before the superclass disconnect runs.
    _roomSubscription.disconnect();
    super.disconnect();
  }

  public Session getSession() {
    return getInstanceKey();
  }

  public void addListener(Listener listener) {
    _listeners.add(listener);
    // Any registered listener pins the instance by disallowing GC, and removeListener recomputes
    // the flag.
    setAllowsGC(false);
  }

  public void addAndFireListener ( final Listener newListener ) {
    addListener ( newListener );
    final Session session = getSession ();
    // The first call is queued on the session rather than made inline. Only the new listener
    // receives it, not the others.
    session.invokeLater ( new Runnable () {
      public void run () {
        newListener.roomDataChanged ( RoomSubscription.this );
      }
    } );
  }


  public void removeListener(Listener listener) {
    _listeners.remove(listener);
    recomputeAllowsGC();
  }

  public void addRoomNameListener ( String roomName, RoomNameListener listener ) {
    // Compare-and-swap retry loop. If two threads add to "X" at once, the loser's replace fails
    // because the stored list is no longer existingListeners, so it re-reads and rebuilds its list
    // including the winner's listener.
    for (;;) {
      final ArrayList<RoomNameListener> newListeners = new ArrayList<RoomNameListener> ();
      // The new listener goes first, ahead of the existing ones. Duplicates are not filtered, so
      // adding the same listener twice makes it fire twice.
      newListeners.add ( listener );
      final ArrayList<RoomNameListener> existingListeners = _roomNameListeners.get ( roomName );
      if ( existingListeners == null ) {
        if ( _roomNameListeners.putIfAbsent ( roomName, newListeners ) != null ) {
          continue; // lost a race with some other thread; retry
        }
      } else {
        newListeners.addAll ( existingListeners );
        if ( ! _roomNameListeners.replace ( roomName, existingListeners, newListeners ) ) {
          continue; // lost a race with some other thread; retry
        }
      }
      break;
    }
    setAllowsGC (false);
  }

  public void addAndFireRoomNameListener ( final String roomName, final RoomNameListener newListener ) {
    addRoomNameListener ( roomName, newListener );
    final Session session = getSession ();
    session.invokeLater ( new Runnable () {
      public void run () {
        // The name is resolved when the task runs, so the value may be null if no room maps to it
        // yet.
        final Room roomValue = getRoomValue ( roomName );
        newListener.roomNameMappingChanged ( RoomSubscription.this, roomName, roomValue );
      }
    } );
  }

  public void removeRoomNameListener ( String roomName, RoomNameListener listener ) {
    for (;;) {
      final ArrayList<RoomNameListener> existingListeners = _roomNameListeners.get ( roomName );
      if ( existingListeners == null ) {
        break;
      }
      final ArrayList<RoomNameListener> newListeners = new ArrayList<RoomNameListener> ( existingListeners );
      // Removes only the first equal occurrence of the listener.
      newListeners.remove ( listener );
      // An emptied list removes the key entirely, so recomputeAllowsGC can see that no name
      // listeners remain.
      if ( newListeners.isEmpty () ) {
        if ( ! _roomNameListeners.remove ( roomName, existingListeners ) ) {
          continue; // lost a race with some other thread; retry
        }
      } else {
        if ( ! _roomNameListeners.replace ( roomName, existingListeners, newListeners ) ) {
          continue; // lost a race with some other thread; retry
        }
      }
      break;
    }
    recomputeAllowsGC ();
  }

  @Override
  public void addPerishableListener ( Perishable.Listener listener ) {
    super.addPerishableListener(listener);
    setAllowsGC(false);
  }

  @Override
  public void removePerishableListener(Perishable.Listener listener) {
    super.removePerishableListener(listener);
    recomputeAllowsGC();
  }

  private void recomputeAllowsGC() {
    // GC is allowed again only when all three kinds of listener are empty.
    setAllowsGC ( _listeners.isEmpty() && _roomNameListeners.isEmpty () && getPerishableListeners ().isEmpty () );
  }

  void fireRoomDataChanged() {
    log.debugCall("fireRoomDataChanged");
    for ( Listener listener : _listeners ) {
      // Each listener is isolated: a RuntimeException is handled or logged and the loop goes on to
      // the next listener.
      try {
        listener.roomDataChanged(this);
      }
      catch ( RuntimeException e ) {
        ExceptionUtil.handleExceptionOrLog(e, log);
      }
    }
  }

  void fireRoomNameMappingChanged ( String roomName, Room room ) {
    log.debugCall("fireRoomNameMappingChanged", roomName);
    final ArrayList<RoomNameListener> listeners = _roomNameListeners.get ( roomName );
    if ( listeners == null || listeners.isEmpty() ) {
      return;
    }
    // There is no try/catch here, so a RuntimeException from a listener propagates to the caller.
    for ( RoomNameListener listener : listeners ) {
      listener.roomNameMappingChanged ( this, roomName, room );
    }
  }

  final void reloadMappings() {
    log.debugCall("reloadMappings");

    // Read before taking the lock, so the slow part of the reload does not block lookups.
    final Map<RoomPK, Room> newRoomValues = _roomSubscription.getResultMap();

    // lock free step 1: compute some properties before we lock this's monitor:
    final Set<String> roomNames = new HashSet<String> ( _roomNameListeners.keySet() );
    final Map<String, Room> changedRoomPathMappings = new HashMap<String, Room>( roomNames.size() );

    // modify the room data and related mappings...
    boolean wasFresh;
    synchronized ( this )  {
      // Freshness is captured under the lock, but setFresh is called only after the lock is
      // released.
      wasFresh = isFresh();
      // capture old state
      final HashMap<String, RoomPK> old_RoomByPath = new HashMap<String, RoomPK>( _roomByName );
      // mutate data
      _valuesByKey.clear ();
      _valuesByKey.putAll ( newRoomValues );
      _roomByName.clear();
      for ( Room newRoom : newRoomValues.values() ) {
        RoomPK roomPK = newRoom.getPK ();
        final String fixedName = newRoom.getFixedName ();
        final String relativeName = newRoom.getRelativeName ();
        // put overwrites on collision, so when two rooms share a name, the one iterated later
        // wins.
        _roomByName.put ( fixedName, roomPK );
        if ( relativeName.length () > 0 ) {
          _roomByName.put ( relativeName, roomPK );
        }
        // Spot rooms can also be found by symbol, which the symbol fallback in getRoomValue(Order)
        // relies on.
        if ( RoomNameUtil.SPOT_TENOR.equals ( newRoom.getTenor () ) ) {
          final String symbol = newRoom.getSymbol ();
          _roomByName.put ( symbol, roomPK );
        }
      }
      // detect all changed roomNames
      for ( String roomName : roomNames ) {
        final RoomPK oldRM = old_RoomByPath.get ( roomName );
        final RoomPK newRM = _roomByName.get ( roomName );
        // Identity check covers both-null as unchanged. For example, "A" mapped to pk1 before and
        // pk1 after is skipped, while pk1 to pk2 records "A" with the room for pk2.
        if ( newRM == oldRM || ( newRM != null && newRM.equals ( oldRM ) ) ) {
          continue;
        }
        changedRoomPathMappings.put ( roomName, newRoomValues.get(newRM));
      }
    }

    // setFresh(true) is called only on a transition from not fresh.
    if ( ! wasFresh ) {
      setFresh ( true );
    }

    // Name notifications fire before the general data notification, all on the thread running
    // reloadMappings.
    for ( Map.Entry<String, Room> entry : changedRoomPathMappings.entrySet() ) {
      fireRoomNameMappingChanged ( entry.getKey(), entry.getValue() );
    }
    fireRoomDataChanged ();
  }

  public Map<RoomPK, Room> getRooms() {
    Session session = getSession ();
    // Must be called on the session's thread model. It returns the subscription's own result map,
    // not the _valuesByKey copy.
    session.getThreadModel ().verifyInThreadModel ();
    waitUntilFullyInitialized();
    return _roomSubscription.getResultMap();
  }

  /**
   * Builds a new map, and the matcher runs while this monitor is held.
   */
  public synchronized Map<RoomPK, Room> getMatchingRooms ( Matcher matcher ) {
    final Map<RoomPK, Room> output = new HashMap<RoomPK, Room> ();
    for ( Map.Entry<RoomPK, Room> entry : _valuesByKey.entrySet() ) {
      if ( matcher.isMatch ( entry.getValue() ) ) {
        output.put ( entry.getKey (), entry.getValue () );
      }
    }
    return output;
  }

  /**
   * @param roomPK roomPK
   * @return The Room matching the given roomPK or null
   */
  public synchronized Room getRoomValue(RoomPK roomPK) {
    return _valuesByKey.get(roomPK);
  }

  /**
   * @param name room name or symbol
   * @return The Room matching the given name or null.
   */
  public synchronized Room getRoomValue(String name) {
    final RoomPK roomPK = _roomByName.get(name);
    return roomPK == null ? null : _valuesByKey.get(roomPK);
  }

  public synchronized Room getRoomValue(Order order) {
    // The order's explicit room key takes precedence. Otherwise its symbol is looked up among the
    // fixed, relative and spot-symbol names.
    final RoomPK roomPK = order.getRoom() != null ? order.getRoom() : _roomByName.get(order.getSymbol());
    return roomPK == null ? null : _valuesByKey.get(roomPK);
  }
}
