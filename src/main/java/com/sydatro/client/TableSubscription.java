package com.sydatro.client;

import com.sydatro.gui.Perishable;
import com.sydatro.util.ExceptionUtil;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**<p>
 *  This class represents a subscription to a table of entries identified by a
 *  <code>dataSource</code> and a <code>Query</code>.  It extends
 *  <code>AbstractClientTask</code> and reports its life cycle through the
 *  following callbacks:</p>
 *
 *  <pre>
 *     READY:     {@link #tableSubscriptionReady} when the subscription first becomes fresh.
 *
 *     UPDATED:   {@link #tableSubscriptionUpdated} on each later fresh update.
 *
 *     STALE:     {@link #tableSubscriptionStale} when the subscription becomes stale.
 *
 *     DONE:      {@link #tableSubscriptionDone} when the subscription is disconnected.
 *  </pre>
 *
 *  <p>
 *  Registered <code>Perishable.Listener</code>s are notified when the subscription
 *  becomes fresh, becomes stale or is disconnected.
 *  </p>
 */
public class TableSubscription<K, V, D> extends AbstractClientTask implements Perishable, DOMCustomPrintable
{
/**<p>
 *  Returns the default <code>dataSource</code> corresponding to the
 *  specified <code>query</code>, used if the <code>dataSource</code> is not explicitly
 *  provided.
 *  </p>
 */
	public static String getDefaultDataSource(Query query)
	{
		// The default is built from the query's short class name, so all queries of one class
		// share the same default data source. It is only used when no data source is given, and
		// the constructor has already ensured the query is non-null then.
		return "default:" + StringUtil.getShortClassNameForInstance(query);
	}
	
  public TableSubscription(Query query,
                           int numRetriesAllowed)
  {
    // The query must be non-null here, or the delegated constructor throws
    // IllegalArgumentException. The name and data source both fall back to their defaults.
    this(null, null, query, numRetriesAllowed);
  }

/**<p>
 *  Constructs a new <code>TableSubscription</code> using the specified values.  Note
 *  that optional values are indicated by passing <code>null</code>.<br>
 *  <br>
 *  Also note that either a <code>dataSource</code> or a <code>query</code> must be provided;
 *  if either of these values is <code>null</code>, then used are:<br>
 *  <pre>
 *     default <code>dataSource</code>:      ({@link #getDefaultDataSource})
 *     default <code>query</code>:           ({@link Query#ALL_MATCH})
 *  </pre>
 *  </p>
 *
 *  @throws IllegalArgumentException if both <code>dataSource</code> and <code>query</code>
 *          are <code>null</code>, or if <code>numRetriesAllowed</code> is less than <code>0</code>.
 */
	public TableSubscription(String name,
	                         String dataSource,
	                         Query query,
	                         int numRetriesAllowed)
	{
		// This check has to come before the defaults, because getDefaultDataSource needs a
		// non-null query.
		if (dataSource == null && query == null)
		{
			throw new IllegalArgumentException("dataSource and query both null");
		}

		_dataSource = dataSource != null ? dataSource : getDefaultDataSource(query);
		_query = query != null ? query : Query.ALL_MATCH;

		if (numRetriesAllowed < 0)
		{
			throw new IllegalArgumentException("numRetriesAllowed should be >= 0");
		}
		_numRetriesAllowed = numRetriesAllowed;

		// The default name is built from the resolved values, so it never contains a null data
		// source or query.
		setName(name != null ? name : _dataSource + " -> " + _query);
	}

	public String toShortString()
	{
		return "TableSubscription:" + getLoggingIdentityString();
	}

/**<p>
 *  Returns the data source associated with this <code>TableSubscription</code>.
 *  </p>
 */
	public String getDataSource()
	{
		return _dataSource;
	}

/**<p>
 *  Returns the query associated with this <code>TableSubscription</code>.
 *  </p>
 */
	public Query getQuery()
	{
		return _query;
	}

/**<p>
 *  Returns the number of retries allowed for this <code>TableSubscription</code>.
 *  </p>
 */
	public int getNumRetriesAllowed()
	{
		return _numRetriesAllowed;
	}

/**<p>
 *  Returns an unmodifiable view of the subscription result map as it currently exists.
 *  </p>
 *
 *  @return <code>null</code> if the subscription has not been initialized with an
 *          initial result map.
 */
	public Map<K, V> getResultMap()
	{
		// This is null until the first full setupFresh, and null again after cleanupDone.
		return _publicResultMap;
	}

/**<p>
 *  Returns the new result map additions that triggered the current change event.
 *  </p>
 *
 *  @return <code>null</code> if no change event is being processed.
 */
	public Map<K, V> getInsertMap()
	{
		return _insertMap;
	}

/**<p>
 *  Returns the result map values that changed in the current change event.
 *  </p>
 *
 *  @return <code>null</code> if no change event has been received.
 */
	public Map<K, V> getUpdateMap()
	{
		return _updateMap;
	}

	public Map<K, D> getDeltaMap()
	{
		return _deltaMap;
	}

/**<p>
 *  Returns the result map keys that were removed from the result map in
 *  the current change event.
 *  </p>
 *
 *  @return <code>null</code> if no change event is being processed.
 */
	public Set<K> getRemoveSet()
	{
		return _removeSet;
	}

	void setupFresh(Map<K, V> resultMap)
	{
		if (clientTaskLog.isDebugEnabled())
		{
			clientTaskLog.debugCall("setupFresh",
			(resultMap == null ? "null" : resultMap.getClass().getName() + "<" + resultMap.size() + ">"));
		}

		_resultMap = resultMap;
		// The wrapper is a read-only view, not a copy, so later changes to the underlying map show
		// through it. A null resultMap makes unmodifiableMap throw NullPointerException.
		_publicResultMap = Collections.unmodifiableMap(_resultMap);

		setState(STATE_FRESH);
	}

	/**
	 * The incremental form records only the change sets and leaves _resultMap and its view as they
	 * are.
	 */
	void setupFresh(Map<K, V> insertMap, Map<K, V> updateMap, Map<K, D> deltaMap, Set<K> removeSet)
	{
		if (clientTaskLog.isDebugEnabled())
		{
			clientTaskLog.debugCall("setupFresh",
			(insertMap == null ? "null" : insertMap.getClass().getName() + "<" + insertMap.size() + ">"),
			(updateMap == null ? "null" : updateMap.getClass().getName() + "<" + updateMap.size() + ">"),
			(deltaMap == null ? "null" : deltaMap.getClass().getName() + "<" + deltaMap.size() + ">"),
			(removeSet == null ? "null" : removeSet.getClass().getName() + "<" + removeSet.size() + ">"));
		}

		_insertMap = insertMap;
		_updateMap = updateMap;
		_deltaMap = deltaMap;
		_removeSet = removeSet;

		setState(STATE_FRESH);
	}

	void executeFresh()
	{
		clientTaskLog.debugCall("executeFresh");

		// Subclass callbacks always run before any perishable listener is told.
		fireClientTaskStateChanged();

		// perishable listeners are only told about the transition into the fresh state
		if (getPrevState() != STATE_FRESH)
		{
			firePerishableStateChanged();
		}
	}

	/**
	 * _updateMap is not cleared here, so getUpdateMap keeps returning the last event's updates
	 * after the event has been processed.
	 */
	void cleanupFresh()
	{
		clientTaskLog.debugCall("cleanupFresh");

		_insertMap = null;
		_deltaMap = null;
		_removeSet = null;
	}

	void setupStale()
	{
		clientTaskLog.debugCall("setupStale");

		setState(STATE_STALE);
	}

	void executeStale()
	{
		clientTaskLog.debugCall("executeStale");

		fireClientTaskStateChanged();
		firePerishableStateChanged();
	}

	void cleanupStale()
	{
		clientTaskLog.debugCall("cleanupStale");
	}

	void executeDone()
	{
		// The superclass done handling runs first, so the state is already disconnected when the
		// listeners read it.
		super.executeDone();
		firePerishableStateChanged();
	}

	void cleanupDone()
	{
		super.cleanupDone();

		// After this, getResultMap returns null and encodeToElement writes a null resultMap.
		_resultMap = null;
		_publicResultMap = null;
	}

/**<p>
 *  This method is sent when the subscription first becomes fresh.
 *  </p>
 *
 *  @param resultMap the current set of rows which match this subscription.
 */
	public void tableSubscriptionReady(Map<K, V> resultMap)
	{
	}

/**<p> This method is sent upon each fresh update after
 *  the subscription was already initialized. </p>
 *
 *  @param resultMap the current set of rows which match this subscription.
 * 	@param insertMap a map of keys/values now added to the original set.
 * 	@param updateMap a map of keys/values which have the same key, but different value.
 * 	@param removeSet a set of keys no longer a part of the original set.
 */
	public void tableSubscriptionUpdated(Map<K, V> resultMap,
	                                     Map<K, V> insertMap,
	                                     Map<K, V> updateMap,
	                                     Set<K> removeSet)
	{
	}

/**<p>
 *  This method is sent when the subscription becomes stale.
 *  </p>
 */
	public void tableSubscriptionStale()
	{
	}
	/**<p> This method is sent when the subscription is disconnected.</p>
	 * 
	 *  @param failure the failure that ended the subscription, or <code>null</code>
	 */
	public void tableSubscriptionDone(Throwable failure)
	{
	}

	/**
	 * This maps state codes to the callbacks: 5 is stale, 4 is fresh and 3 is disconnected. Any
	 * other state fires no table callback.
	 */
	void fireClientTaskStateChanged()
	{
		super.fireClientTaskStateChanged();

		try
		{
			switch (getState())
			{
				case STATE_STALE:
					tableSubscriptionStale();
					break;

				case STATE_FRESH:
					// Only a move from STATE_WORKING counts as ready. Becoming fresh again after stale,
					// or another fresh update, reports tableSubscriptionUpdated instead.
					if (getPrevState() == STATE_WORKING)
					{
						tableSubscriptionReady(getResultMap());
					}
					else // not first fresh update
					{
						tableSubscriptionUpdated(
						getResultMap(),
						getInsertMap(),
						getUpdateMap(),
						getRemoveSet());
					}
					break;

				case STATE_DONE: // disconnected
					tableSubscriptionDone(getFailure());
					break;
			}
		}
		catch (RuntimeException err)
		{
			// An exception thrown by a subclass callback is handled or logged here, so it never
			// breaks the state transition that fired it.
			ExceptionUtil.handleExceptionOrLog(err, clientTaskLog);
		}
	}

/**<p>
 *  Disconnects (i.e., stops) the <code>TableSubscription</code>.  If it belongs to a
 *  session, the session stops it; otherwise it is completed directly.
 *  </p>
 */
	public void disconnect()
	{
		// Once disconnected, further calls do nothing.
		if (!isDisconnected())
		{
			if (getSession() != null)
			{
				getSession().stop(this, null);
			}
			else
			{
				// Without a session, the three done phases run inline in setup, execute, cleanup
				// order, with no failure.
				setupDone(null);
				executeDone();
				cleanupDone();
			}
		}
	}

/**<p>
 * Returns true if the <code>TableSubscription</code> is in the fresh state.
 * </p>
 *
 *  @see Perishable
 */
	public boolean isFresh()
	{
		return getState() == STATE_FRESH;
	}

/**<p>
 * Returns true if the <code>TableSubscription</code> is no longer active.
 * </p>
 *
 *  @see Perishable
 */
	public boolean isDisconnected()
	{
		return getState() == STATE_DONE;
	}

	public void addPerishableListener(Perishable.Listener listener)
	{
		_perishableListeners.add(listener);
	}

	public void removePerishableListener(Perishable.Listener listener)
	{
		_perishableListeners.remove(listener);
	}

	protected void firePerishableStateChanged()
	{
		// Both flags are read together under the object's lock, and that same pair is passed to
		// every listener even if the state changes during dispatch.
		boolean isFreshCopy;
		boolean isDisconnectedCopy;
		synchronized (this)
		{
			isFreshCopy = isFresh();
			isDisconnectedCopy = isDisconnected();
		}

		// The copy-on-write iterator is a snapshot, so adding or removing a listener during
		// dispatch does not affect this pass.
		for (Iterator<Perishable.Listener> iter = _perishableListeners.iterator(); iter.hasNext();)
		{
			try
			{
				iter.next().perishableStateChanged(this, isFreshCopy, isDisconnectedCopy);
			}
			catch (RuntimeException err)
			{
				// A failing listener does not stop the remaining listeners from being notified.
				ExceptionUtil.handleExceptionOrPrintOOPS(err);
			}
		}
	}

/**<p>
 *  @see DOMCustomPrintable
 */
	public String defaultElementName()
	{
		return null;
	}

/**<p>
 *  @see DOMCustomPrintable
 */
	public void encodeToElement(DOMEncoder encoder, Element element)
	{
		element.appendChild(encoder.encodeString("name", getName()));
		element.appendChild(encoder.encodeString("dataSource", _dataSource));
		element.appendChild(encoder.encode("query", Query.class, _query));

		Element stateEl = encoder.createElement("state");
		stateEl.appendChild(encoder.createTextNode(getState() + " (" + getStateName(getState()) + ")"));
		element.appendChild(stateEl);

		element.appendChild(encoder.encode("resultMap", _resultMap));
		element.appendChild(encoder.encode("failure", getFailure()));
	}

	private final String _dataSource;
	private final Query _query;
	private final int _numRetriesAllowed;

	private Map<K, V> _resultMap;
	private Map<K, V> _publicResultMap;
	private Map<K, V> _insertMap;
	private Map<K, V> _updateMap;
	private Map<K, D> _deltaMap;
	private Set<K> _removeSet;
	/**
	 * The copy-on-write list lets listeners be added or removed while a notification is being
	 * dispatched, without ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<Perishable.Listener> _perishableListeners = new CopyOnWriteArrayList<Perishable.Listener>();
}
