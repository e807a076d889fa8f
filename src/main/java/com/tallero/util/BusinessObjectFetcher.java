/*
 * Batches requests for business objects by primary key into a limited number of concurrent query
 * commands and hands each result to every callback registered for its key. fetch moves onto the
 * session's thread model, then starts a queued entry for the key or joins the callback to an
 * existing queued or pending entry. checkQueue schedules one checkQueueImpl run, which moves keys
 * that share a lock order from the queued map to the pending map and sends them as one query. On
 * success callbacks get their object or null; on failure the keys go back to the queue and later
 * sends back off.
 */
package com.tallero.util;

import com.tallero.cbo.cmds.QueryBusinessObjectsCmd;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.client.CommandTask;
import com.sydatro.client.PKQueryFactory;
import com.sydatro.client.Query;
import com.sydatro.client.Session;
import com.sydatro.gui.Disposable;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.log.LoggingContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BusinessObjectFetcher implements Disposable {
  private static final LoggingContext log = LoggingContext.Factory.create(BusinessObjectFetcher.class);

  /**
   * fetch, checkQueue, checkQueueImpl and the delayed send all stop early once dispose has set
   * this to null.
   */
  private Session _session;

  /** Keys for which we need to send queries. */
  private final LinkedHashMap<PrimaryKey, Callback[]> _queuedCallbacksByKey = new LinkedHashMap<PrimaryKey, Callback[]>();

  /** Keys for which responses have not yet been received. */
  private final Map<PrimaryKey, Callback[]> _pendingCallbacksByKey = new HashMap<PrimaryKey, Callback[]>();

  /** Set of pending commands. */
  private final Set<CommandTask> _pendingCommandTasks = new HashSet<CommandTask>();

  /**
   * checkQueueImpl stops starting batches when this many tasks are outstanding and resumes when a
   * handler calls checkQueue again.
   */
  private int _maxPendingCommands = 2;

  /**
   * A batch can be smaller than this when the queue runs out or the queued keys have differing
   * lock orders.
   */
  private int _maxKeysPerCommand = 40;

  /**
   * Failures since the last success; any success resets it to zero, and checkQueueImpl turns it
   * into a delay before sending.
   */
  private int _consecutiveFailures;

  public BusinessObjectFetcher(Session session) {
    log.debugCall("<init>", session);
    _session = session;
  }

  public void dispose() {
    log.debugCall("dispose");
    _session = null;
    // _session is already null here, so each task is stopped through its own session.
    for (CommandTask commandTask : _pendingCommandTasks) {
      Session taskSession = commandTask.getSession();
      if (taskSession != null) {
        taskSession.stop(commandTask, null);
      }
    }
  }

  public int getMaxPendingCommands() {
    return _maxPendingCommands;
  }

  public void setMaxPendingCommands(int maxPendingCommands) {
    log.debugCall("setMaxPendingCommands", maxPendingCommands);
    if (maxPendingCommands <= 0) {
      throw new IllegalArgumentException("maxPendingCommands must be positive");
    }
    this._maxPendingCommands = maxPendingCommands;
  }

  public int getMaxKeysPerCommand() {
    return _maxKeysPerCommand;
  }

  public void setMaxKeysPerCommand(int maxKeysPerCommand) {
    log.debugCall("setMaxKeysPerCommand", maxKeysPerCommand);
    if (maxKeysPerCommand <= 0) {
      throw new IllegalArgumentException("maxKeysPerCommand must be positive");
    }
    this._maxKeysPerCommand = maxKeysPerCommand;
  }

  /**
   * Submits a request for a business object to be fetched.
   * <br>The business object will be delivered to callback.businessObjectReceived on the event thread of the session passed to the
   * constructor of this BusinessObjectFetcher.
   * <br>If there is already a request pending or queued for pk, then callback will be called when the business object is received.
   * @param pk primary key to be fetched
   * @param callback callback to be invoked on the session's event thread
   */
  public void fetch(final PrimaryKey pk, final Callback callback) {
    log.debugCall("request", pk, callback);
    // Read once into a local so the null check and the later calls use the same reference.
    final Session session = this._session;
    if (session == null) {
      return;
    }
    // Off the thread model the call is re-posted unchanged, so fetch itself only changes the maps
    // on that thread.
    if (!session.getThreadModel().isInThreadModel()) {
      session.invokeLater(new Runnable() {
        public void run() {
          fetch(pk, callback);
        }
      });
      return;
    }
    // A key that is already queued or in flight only gains the callback, and no second query is
    // sent for it.
    Callback[] callbacks = _queuedCallbacksByKey.get(pk);
    if (callbacks != null) {
      Callback[] joined = join(callbacks, callback);
      // join returns the same array when the callback is already present, so the put is skipped.
      if (joined != callbacks) {
        _queuedCallbacksByKey.put(pk, joined);
      }
      return;
    }
    callbacks = _pendingCallbacksByKey.get(pk);
    if (callbacks != null) {
      Callback[] joined = join(callbacks, callback);
      if (joined != callbacks) {
        _pendingCallbacksByKey.put(pk, joined);
      }
      return;
    }
    _queuedCallbacksByKey.put(pk, new Callback[] {callback});
    checkQueue();
  }

  /**
   * Duplicates are found by identity, not equals; for example, joining b to [a, b] returns the
   * same array, and joining c returns a new [a, b, c]. The input is never modified, so callers can
   * detect a change by reference.
   */
  private static Callback[] join(final Callback[] callbacks, final Callback callback) {
    for (Callback cbk : callbacks) {
      if (cbk == callback) {
        return callbacks;
      }
    }
    Callback[] ret = new Callback[callbacks.length + 1];
    System.arraycopy(callbacks, 0, ret, 0, callbacks.length);
    ret[callbacks.length] = callback;
    return ret;
  }

  /**
   * Set while a drain is scheduled, so a burst of fetch calls leads to one checkQueueImpl run
   * instead of one per call.
   */
  private boolean _checkQueuePending = false;
  
  void checkQueue() {
    log.debugCall("checkQueue");
    final Session session = this._session;
    if (session == null || _checkQueuePending) {
      return;
    }
    _checkQueuePending = true;
    session.invokeLater(_checkQueueRunnable);
  }

  private final Runnable _checkQueueRunnable = new Runnable() {
    public void run() {
      checkQueueImpl();
    }
  };

  /**
   * Clearing the flag before draining lets any later checkQueue call schedule a fresh run.
   */
  void checkQueueImpl() {
    log.debugCall("checkQueueImpl");
    final Session session = this._session;
    if (session == null) {
      return;
    }
    _checkQueuePending = false;
    // Each pass builds and sends one batch. Every pass removes at least the first queued key, so
    // the loop ends when the queue is empty or the in-flight limit is reached.
    while (!_queuedCallbacksByKey.isEmpty() && _pendingCommandTasks.size() < _maxPendingCommands) {
      // TreeSet sorts the batch, so the keys must be mutually comparable; both task handlers
      // capture this set.
      final Set<PrimaryKey> keys = new TreeSet<PrimaryKey>();
      // ensure that all PKs in the query have the same lock order
      int lockOrderMajor = -1;
      for (Iterator<Map.Entry<PrimaryKey, Callback[]>> iterator = _queuedCallbacksByKey.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<PrimaryKey, Callback[]> entry = iterator.next();
        final PrimaryKey key = entry.getKey();
        // The first queued key fixes the lock order for the batch; for example, majors 3, 5, 3
        // give a batch of the two 3s and leave the 5 for the next pass.
        if (lockOrderMajor < 0) {
          lockOrderMajor = key.getLockOrderMajor();
        }
        if (key.getLockOrderMajor() != lockOrderMajor) {
          continue;
        }
        // Once the callbacks are in the pending map, new fetch calls for these keys join the
        // in-flight request.
        iterator.remove();
        _pendingCallbacksByKey.put(key, entry.getValue());
        keys.add(key);
        // With the default cap of 40 and 100 matching keys, the remaining 60 stay queued for later
        // passes.
        if (keys.size() == _maxKeysPerCommand) {
          break;
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("checkQueue: querying for " + keys);
      }
      final Query query = PKQueryFactory.getInstance().getQuery(keys);
      final CommandTask task = new CommandTask(new QueryBusinessObjectsCmd(query)) {
        @Override
        @SuppressWarnings("unchecked")
        public void commandSucceeded(Object result) {
          log.debugCall("task.commandSucceeded", "..");
          _consecutiveFailures = 0;
          _pendingCommandTasks.remove(this);
          Map<PrimaryKey, BusinessObject> resultMap = (Map<PrimaryKey, BusinessObject>) result;
          if (resultMap == null) {
            resultMap = Collections.emptyMap();
          }
          for (BusinessObject bo : resultMap.values()) {
            final Callback[] callbacks = _pendingCallbacksByKey.remove(bo.getPrimaryKey());
            fireBusinessObjectReceived(callbacks, bo.getPrimaryKey(), bo);
          }
          // Keys the server did not return are still answered, with a null object; for example, 40
          // keys and 38 results fire null for the two missing keys.
          if (resultMap.size() != keys.size()) {
            // iterate over requested keys and fire those missing
            for (PrimaryKey key : keys) {
              if (!resultMap.containsKey(key)) {
                final Callback[] callbacks = _pendingCallbacksByKey.remove(key);
                fireBusinessObjectReceived(callbacks, key, null);
              }
            }
          }
          checkQueue();
        }

        @Override
        public void commandFailed(Throwable ex) {
          log.debugCall("task.commandFailed", ex);
          // The count is raised before checkQueue runs, so the next batch already gets the longer
          // delay.
          _consecutiveFailures++;
          _pendingCommandTasks.remove(this);
          // restore queued callbacks
          for (PrimaryKey key : keys) {
            _queuedCallbacksByKey.put(key, _pendingCallbacksByKey.remove(key));
          }
          checkQueue();
        }
      };
      // Zero or one failure sends at once. Two to nine failures double from 100 ms (2 gives 100, 3
      // gives 200, 9 gives 12800), and ten or more wait a fixed 15000 ms.
      int millisToWait = 0;
      if (_consecutiveFailures >= 10) {
        millisToWait = 15000;
      } else if (_consecutiveFailures >= 2) {
        millisToWait = 100 << (_consecutiveFailures - 2);
      }
      // Registered before sending, so a delayed task counts toward the limit while it waits.
      _pendingCommandTasks.add(task);
      if (millisToWait == 0) {
        session.execute(task, session.getDefaultExecutionTimeout() * 10);
      } else {
        session.invokeLater(new Runnable() {
          public void run() {
            // The field is read again because dispose may have run during the delay, and in that
            // case the task is not sent.
            if (BusinessObjectFetcher.this._session != null) {
              BusinessObjectFetcher.this._session.execute(task, BusinessObjectFetcher.this._session.getDefaultExecutionTimeout() * 10);
            }
          }
        }, millisToWait);
      }
    }
  }

  /**
   * Calls each callback in array order, passing the fetcher itself; bo is null for keys the result
   * did not contain.
   */
  void fireBusinessObjectReceived(final Callback[] callbacks, final PrimaryKey key, final BusinessObject bo) {
    if (log.isDebugEnabled()) {
      log.debugCall("fireBusinessObjectReceived", "..", key, bo == null ? "null" : "non-null");
    }
    for (Callback cbk : callbacks) {
      cbk.businessObjectReceived(this, key, bo);
    }
  }

  /**
   * A callback instance registered twice for the same key is stored once and called once.
   */
  public static interface Callback {
    /** @param bfh The BusinessObjectFetcher that made the request */
    public void businessObjectReceived(final BusinessObjectFetcher bfh, final PrimaryKey key, final BusinessObject bo);
  }
}
