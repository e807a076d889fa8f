package com.tallero.util;

import com.tallero.cbo.cmds.QueryBusinessObjectsCmd;
import com.tallero.node.NodePKSet;
import com.tallero.security.SecurityUtil;
import com.tallero.security.SessionRecordPrincipal;
import com.tallero.sess.SessionRecordPKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.client.ClientTask;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Connection;
import com.sydatro.client.Query;
import com.sydatro.client.QueryUsageException;
import com.sydatro.client.QueryUtil;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.exception.RowCountExceededException;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.StringUtil;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.XMLUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Mgr implementation for tables of business objects that can be divided
 * into 'active' and 'inactive' entries; inactive entries are kept for the
 * inactive entry lifetime and then expired.
 * 
 * The four types needed are:
 * <ul>
 * <li><code>K</code> - the primary key type used by the bootstrapping query,
 * 
 * <li><code>V</code> - the business object type for which this Mgr is managing
 * a subset of the table,
 * 
 * <li><code>D</code> - the business object delta type used for <code>V</code>
 * ({@link BusinessObjectDelta BusinessObjectDelta&lt;V&gt;}), and
 * 
 * <li><code>E</code> - the {@link AbstractMgr.AbstractEntry AbstractEntry} subclass
 * that will be used when a change in state is detected.
 * 
 */
public abstract class AbstractMgr<K extends PrimaryKey, V extends BusinessObject, D extends BusinessObjectDelta, E extends AbstractMgr.AbstractEntry<V>>
	extends AbstractWeakSingleton<AbstractMgr.MgrInstanceKey, AbstractMgr<K,V,D,E>>
	implements DOMCustomPrintable
{
	protected final LoggingContext log = LoggingContext.Factory.create(getClass());

	/**
	 * the shortest allowed inactiveEntryLifetime -- two minutes
	 */
	public static final long MIN_INACTIVE_ENTRY_LIFETIME = 120000;

	/**
	 * How long an entry with an unknown outcome waits before it may be failed.
	 */
	public static final int INDETERMINATE_TIMEOUT = 90000;	// 90 seconds for things to work out...

	/**
	 * Minimum spacing, in ms, between expiration checks.
	 */
	private static final int EXPIRATION_QUEUE_CHECK_INTERVAL = 1000;

	/**
	 * Grace period added after an entry's lifetime before it is expired.
	 */
	private static final int ENTRY_EXPIRATION_DELAY = 5000;

	public static final int STATE_WORKING = 1;
	public static final int STATE_FAILED = 2;		// command failed...
	public static final int STATE_INDETERMINATE = 3;

	/**
	 * entry should be found in database with value that's consistent with local value
	 */
	public static final int STATE_ACTIVE_FRESH = 4;
	/**
	 * entry may be found in database with value that's NOT consistent w/ local value
	 */
	public static final int STATE_ACTIVE_STALE = 5;

	public static final int STATE_INACTIVE = 70;

	/**
	 * Orders by PK with null PKs last. Values without PKs are ordered by equals, then hashCode.
	 */
	protected static final Comparator<BusinessObject> CMP_NULL_PK_LAST =
		new Comparator<BusinessObject>() {
			public int compare(BusinessObject val1, BusinessObject val2) {
				PrimaryKey pk1 = val1.getPrimaryKey();
				PrimaryKey pk2 = val2.getPrimaryKey();
				if ((pk1 != null) && (pk2 != null))
					return pk1.compareTo(pk2);

				// null PKs sort after all non-null PKs
				if (pk1 != null)
					return -1;
				if (pk2 != null)
					return 1;

				// if two values equal each other, have them return the same value...
				// otherwise, compare by hashcode just for consistency...
				return (val1.equals(val2) ? 0 : ((val1.hashCode() < val2.hashCode()) ? -1 : 1));
			}
		};

	/**
	 * returns true if value is "interesting to us at the moment"
	 */
	protected abstract boolean isActive(V value);

	/**
	 * if a value is 'actually' active, then this method is never
	 * consulted -- it's only consulted to see if an expired
	 * value was already past its time (non-zero inactive begin
	 * time) or if we should expire it 'now' (zero value)
	 * 
	 * this method should be up-front about accuracy and doesn't
	 * have to be tied to the expire-or-not decision -- i.e., it
	 * could return zero for same decision as isActive if the real
	 * value is too hard to compute and/or it doesn't affect the
	 * decision...
	 * 
	 * @return non-zero, server-relative time (in millis since 1/1/1970) when
	 *		value transitioned from active to inactive; 0 if it's 'now'
	 *		or unknown
	 */
	protected abstract long getInactiveBeginTime(V value);

	/**
	 * the value's inactive begin time, or <code>now</code> where it reports 0 ('now' or unknown)
	 */
	private long getInactiveBeginTimeOrNow(V value, long now) {
		long inactiveBeginTime = getInactiveBeginTime(value);
		return (inactiveBeginTime == 0L ? now : inactiveBeginTime);
	}

	/**
	 * return a query that will select objects that "could possibly" be of
	 * interest to this manager, based on the given cutoff time
	 * 
	 * @param queryCutoff earliest time of interest (server clock reference, in millis since
	 * 		1/1/1970), as computed by getQueryCutoff
	 * 
	 * @return a qualifying query
	 */
	protected abstract Query getQuery(long queryCutoff);

	/**
	 * By default every value is eligible. Values rejected here are ignored by valueArrived.
	 */
	protected boolean isEligible(V value) {
		return(true);
	}

	/**
	 * given an entry in the 'indeterminate' state, and the arrival of a new value,
	 * this method decides if the new value represents the actual transaction result
	 * for the indeterminate entry or not...
	 */
	protected abstract boolean isIndeterminateMatch(V indeterminateValue, V arrivedValue);

	/**
	 * extended classes need to define how to 'return an entry to its previous state'
	 * in this method...  if it simply can't be done (without a value arriving from
	 * the server), then <code>null</code> should be returned, and the entry will be
	 * updated with no value (failed)...
	 * 
	 * @param commandTask the <code>CommandTask</code> 
	 * @param expectedValue the value the entry was created with
	 */
	protected V getRollbackResult(E entry, CommandTask commandTask, V expectedValue) {
		// The default of null makes a rollback fail the entry, keeping its expected value.
		return(null);
	}

	/**
	 * comparator used to order arrived values before they are processed
	 */
	protected abstract Comparator<V> getProcessingCmp();

	/**
	 * Extracts the actual value from a command's return value.
	 */
	protected static interface BusinessObjectFunction<BO extends BusinessObject> {
		public BO run(Object obj);
	}

	/**
	 * AbstractEntry objects must know how to construct themselves...
	 * 
	 * @see AbstractMgr.AbstractEntry
	 * 
	 * @param isExplicit see {@link AbstractMgr.AbstractEntry#isExplicit isExplicit}
	 * @param state the state of the entry ('initial' state)
	 * @param value the value of the entry
	 * @param entryAdjustedCreationTime creation time of entry in millis since 1/1/1970
	 * 			*adjusted to handle server clock issues*
	 * @param entryFinishedTime time the entry finished (in millis since 1/1/1970), or 0
	 *			if it hasn't finished
	 * @param executingCommandTask if STATE_WORKING or STATE_INDETERMINATE
	 * @param abstractEntry the earlier entry a late command response belongs to, or <code>null</code>
	 */
	protected abstract E newEntryInstance(boolean isExplicit,
			int state, V value, long entryAdjustedCreationTime, long entryFinishedTime,
			CommandTask executingCommandTask, E abstractEntry);

	/**
	 * Identifies a shared Mgr instance. Instances are shared only when session, lifetime and
	 * disconnect behaviour are all equal.
	 */
	protected static class MgrInstanceKey
	{
		public final Session session;
		public final long inactiveEntryLifetime;
		public final boolean survivesSessionDisconnect;

		MgrInstanceKey(Session session, long inactiveEntryLifetime)
		{
			this(session, inactiveEntryLifetime, true);
		}

		protected MgrInstanceKey(Session session, long inactiveEntryLifetime, boolean survivesSessionDisconnect)
		{
			this.session = session;
			this.inactiveEntryLifetime = inactiveEntryLifetime;
			this.survivesSessionDisconnect = survivesSessionDisconnect;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return(true);

			if (!(obj instanceof MgrInstanceKey))
				return(false);

			MgrInstanceKey that = (MgrInstanceKey) obj;
			if (this.inactiveEntryLifetime != that.inactiveEntryLifetime)
				return(false);		// quick, obvious test...

			if (!this.session.equals(that.session))
				return(false);		// more expensive, but still likely if they have the 'same hash slot'

			if (this.survivesSessionDisconnect != that.survivesSessionDisconnect)
				return(false);		// quick, obvious test again... unlikely, as well...

			return(true);
		}

		@Override
		public int hashCode()
		{
			int hashCode = session.hashCode();
			// The lifetime is truncated to int; equal keys still hash equally.
			hashCode = 29 * hashCode + (int) inactiveEntryLifetime;
			hashCode = 29 * hashCode + (survivesSessionDisconnect ? 1 : 0);
			return(hashCode);
		}

		@Override
		public String toString()
		{
			return(session + "/" + inactiveEntryLifetime + "/" + survivesSessionDisconnect);
		}
	}

	/**
	 * Grows with each authentication; records are only ever added.
	 */
	private SessionRecordPKSet _sessionRecords = SessionRecordPKSet.EMPTY;

	private NodePKSet _nodes;

	private boolean _isFresh = false;
	protected long _lastFreshTime;

	private long _inactiveEntryLifetime;
	protected boolean _inactiveEntryUpdateAllowed;

	/**
	 * synchronized set of all entries
	 */
	protected final Set<E> _entries = Collections.synchronizedSet(new HashSet<E>());
	/**
	 * A live read-only view of _entries.
	 */
	protected final Set<E> _publicEntries = Collections.unmodifiableSet(_entries);

	// only _entries elements that are *currently* indeterminate are in _indeterminateEntries...
	protected final Set<E> _indeterminateEntries = new HashSet<E>();
	/**
	 * Indeterminate entries that will be failed the next time subscription results are processed.
	 */
	protected final Set<E> _indeterminatePendingFailure = new HashSet<E>();

	/**
	 * Entries without a PK are never in this map.
	 */
	protected final Map<PrimaryKey, E> _entryByPK = Collections.synchronizedMap(new HashMap<PrimaryKey, E>());

	// total comparator, including uncertain values for PK
	private static final Comparator<AbstractEntry<? extends BusinessObject>> ENTRY_FINISHED_CMP =
		new Comparator<AbstractEntry<? extends BusinessObject>>() {
			public int compare(AbstractEntry<? extends BusinessObject> entry1, AbstractEntry<? extends BusinessObject> entry2) {
				// The identity check is needed because two entries whose values have no PK
				// otherwise fall through to the hashCode tie-break.
				if (entry1 == entry2)
					return(0);			// without checking, this fails (below) w/ "uncertain pk's only matching self"...

				long finishedTime1 = entry1.getEntryFinishedTime();
				long finishedTime2 = entry2.getEntryFinishedTime();
				if (finishedTime1 != finishedTime2)
					return((finishedTime1 < finishedTime2) ? -1 : 1);

				int cmp = CMP_NULL_PK_LAST.compare(entry1.getValue(), entry2.getValue());
				if (cmp != 0)
					return(cmp);

				// equal values with a PK mean two entries for the same key
				if (entry1.getValue().getPrimaryKey() != null)			// this should never hit..
					throw new RuntimeException("expectations violated, two entries with key " + entry1.getValue().getPrimaryKey());

				// entry AND value both have uncertain PKs -- how can we break the tie..?
				// if two entries equal each other, have them return the same value...
				// otherwise, compare by hashcode just for consistency...
				return(entry1.equals(entry2) ? 0 : ((entry1.hashCode() < entry2.hashCode()) ? -1 : 1));
			}
		};

	/**
	 * A TreeSet finds elements through its comparator, so an entry's finished time must not change
	 * while it is in this set. Only entries with a non-zero finished time are added.
	 */
	private final SortedSet<E> _pendingExpirations =
		new TreeSet<E>(ENTRY_FINISHED_CMP);

	public static class AbstractEntry<V extends BusinessObject>
		implements DOMCustomPrintable
	{
		protected final AbstractMgr _mgr;
		private final boolean _explicit;
		private int _state;
		private V _value;
		private final long _entryAdjustedCreationTime;
		private long _entryFinishedTime;
		private final CommandTask _executingCommandTask;

		protected AbstractEntry(AbstractMgr mgr, boolean explicit,
				int state, V value, long entryAdjustedCreationTime, long entryFinishedTime,
				CommandTask executingCommandTask)
		{
			_mgr = mgr;
			_explicit = explicit;
			_state = state;
			_value = value;
			_entryAdjustedCreationTime = entryAdjustedCreationTime;
			_entryFinishedTime = entryFinishedTime;
			_executingCommandTask = executingCommandTask;
		}

		/**
		 * true if entry was created explicitly through addExpectedValue, false if it
		 * arrived through the Mgr table subscription or a late command response
		 */
		public boolean isExplicit() {
			return(_explicit);
		}

		/**
		 * changes state and value of an entry
		 * 
		 * @throws IllegalArgumentException when 'the impossible' is requested explicitly
		 * 			-- by the caller
		 */
		protected synchronized void update(int state, V value, long entryFinishedTime) {
			// rules: can't transition from FAILED or INACTIVE to anything other than
			// the same state

			if (!((_state == STATE_FAILED) || (_state == STATE_INACTIVE)) ||
					(_state == state))
			{
				_state = state;
				// Finished time is recorded only on entering FAILED or INACTIVE. Other states keep
				// the existing one.
				if ((_state == STATE_FAILED) || (_state == STATE_INACTIVE))
					_entryFinishedTime = entryFinishedTime;
				_value = value;
			}
			else
				throw new IllegalArgumentException("cannot transition from " +
					getStateName(_state) + " to " + getStateName(state) +
					", server time adjustment varying by >30 seconds?\nentry = " + this);
		}

		public static String getStateName(int code)
		{
			switch (code) {
				case STATE_WORKING:			return("STATE_WORKING");
				case STATE_FAILED:			return("STATE_FAILED");
				case STATE_INDETERMINATE:	return("STATE_INDETERMINATE");
				case STATE_ACTIVE_FRESH:	return("STATE_ACTIVE_FRESH");
				case STATE_ACTIVE_STALE:	return("STATE_ACTIVE_STALE");
				case STATE_INACTIVE:		return("STATE_INACTIVE");
				default:
					return("ILLEGAL_STATE[" + code + "]");
			}
		}

		public synchronized int getState() {
			return(_state);
		}

		public synchronized V getValue() {
			return(_value);
		}

		public long getEntryAdjustedCreationTime() {
			return(_entryAdjustedCreationTime);
		}

		public synchronized long getEntryFinishedTime() {
			return(_entryFinishedTime);
		}

		public CommandTask getExecutingCommandTask() {
			return(_executingCommandTask);
		}

		@Override
		public String toString()
		{
			return(XMLUtil.toDebugString(this, 2));
		}

		public String defaultElementName()
		{
			return(null);
		}

		public synchronized void encodeToElement(DOMEncoder encoder, Element elem)
		{
			elem.appendChild(encoder.encodeBoolean("explicit", _explicit));
			elem.appendChild(encoder.encodeString("state", getStateName(_state)));
			elem.appendChild(encoder.encode("value", BusinessObject.class, _value));
			elem.appendChild(encoder.encodeLong("entryAdjustedCreationTime", _entryAdjustedCreationTime));
			elem.appendChild(encoder.encodeLong("entryFinishedTime", _entryFinishedTime));
		}
	}

	private static class SessionEventForwarder<K extends PrimaryKey, V extends BusinessObject, D extends BusinessObjectDelta, E extends AbstractEntry<V>>
		extends Session.Adapter
	{
		private final WeakReference<AbstractMgr<K,V,D,E>> _mgrRef;
		private boolean _firstAuthentication;

		SessionEventForwarder(WeakReference<AbstractMgr<K,V,D,E>> mgrRef) {
			_mgrRef = mgrRef;
		}

		@Override
		public void sessionConnected(Session session, Connection connection) {
			// set up first authentication...
			_firstAuthentication = true;
		}

		@Override
		public void sessionAuthenticated(Session session, Connection connection) {
			AbstractMgr<K,V,D,E> mgr = _mgrRef.get();
			if (mgr == null) {
				session.removeSessionListener(this);
				return;
			}

			mgr.handleConnectedAndAuthenticated(_firstAuthentication);
			_firstAuthentication = false;
		}

		@Override
		public void sessionDisconnected(Session session, Connection connection, Throwable event) {
			AbstractMgr<K,V,D,E> mgr = _mgrRef.get();
			if (mgr == null) {
				session.removeSessionListener(this);
				return;
			}

			mgr.handleDisconnected();
		}
	}

	// session-related member variables...
	private final Session _session;
	private final boolean _survivesSessionDisconnect;
	private final Session.Listener _sessionListener;
	private final Runnable _expireFinished;
	/**
	 * Touched only on the session thread.
	 */
	private boolean _rescheduleRequested;
	private long _nextRescheduleTime;

	/**
	 * removes finished entries whose inactive entry lifetime has passed, then
	 * schedules the next check
	 */
	private static class QueueFlusher<K extends PrimaryKey, V extends BusinessObject, D extends BusinessObjectDelta, E extends AbstractEntry<V>>
		implements Runnable
	{
		private final WeakReference<AbstractMgr<K,V,D,E>> _mgrRef;

		QueueFlusher(WeakReference<AbstractMgr<K,V,D,E>> mgrRef) {
			_mgrRef = mgrRef;
		}

		public void run() {
			AbstractMgr<K,V,D,E> mgr = _mgrRef.get();
			if (mgr == null)
				return;
			mgr.log.debugCall("_expireFinished.run");

			if (mgr.isDisconnected())		// a disconnected AbstractMgr stops expiring entries
				return;

			long now = System.currentTimeMillis() + mgr.getSession().getTimeMilliCorrection();

			while (!mgr._pendingExpirations.isEmpty()) {
				E headEntry = mgr._pendingExpirations.first();
				// The queue is ordered by finished time, so once the head is not yet past its
				// lifetime, no later entry is either. For example, finished 1,000,000 with
				// lifetime 120,000 expires once now passes 1,120,000.
				if ((headEntry.getEntryFinishedTime() + mgr.getInactiveEntryLifetime()) >= now)
					break;

				mgr._pendingExpirations.remove(headEntry);
				mgr._entries.remove(headEntry);
				BusinessObject value = headEntry.getValue();
				if ((value != null) && (value.getPrimaryKey() != null))		// entries without a PK aren't in _entryByPK
					mgr._entryByPK.remove(value.getPrimaryKey());

				mgr.fireEntryExpired(headEntry);
			}

			mgr.requestRescheduleExpireFinished();
		}
	}

	/**
	 * @param instanceKey the session this Mgr is connected to, the inactive entry lifetime
	 * 		(time, in milliseconds, a finished entry is kept before being expired) and
	 * 		whether the Mgr survives a session disconnect
	 * @param holder use <code>null</code> to indicate a "non-shared" Mgr
	 * 
	 * @throws IllegalArgumentException inactiveEntryLifetime is less than
	 * 			{@link #MIN_INACTIVE_ENTRY_LIFETIME}
	 */
	protected AbstractMgr(
			MgrInstanceKey instanceKey,
			InstanceHolder<MgrInstanceKey, AbstractMgr<K,V,D,E>> holder)
	{
		super(instanceKey, holder, true);

		log.debugCall("<init>", instanceKey, "..");

		_session = instanceKey.session;
		_survivesSessionDisconnect = instanceKey.survivesSessionDisconnect;

		synchronized (this) {
			_inactiveEntryLifetime = instanceKey.inactiveEntryLifetime;
			if (_inactiveEntryLifetime < MIN_INACTIVE_ENTRY_LIFETIME)
				throw new IllegalArgumentException("inactiveEntryLifetime (" + _inactiveEntryLifetime + ") must be at least " + MIN_INACTIVE_ENTRY_LIFETIME + " milliseconds");
		}

		// Weak references keep the session listener and scheduled tasks from holding the Mgr
		// reachable. Once it is collected they return, and the listener removes itself.
		WeakReference<AbstractMgr<K,V,D,E>> weakThis = new WeakReference<AbstractMgr<K,V,D,E>>(this);
		_sessionListener = new SessionEventForwarder<K,V,D,E>(weakThis);

		_expireFinished = new QueueFlusher<K,V,D,E>(weakThis);

		_session.addSessionListener(_sessionListener);

		// handles the case where the session is already connected and authenticated
		_session.invokeLater(new Runnable() {
			public void run() {
				Connection conn = _session.getConnection();
				Set principals = _session.getPrincipals();
				if ((conn != null) && !conn.isClosed() &&
						(principals != null) && !principals.isEmpty())
				{
					// both of these have to be fired...
					_sessionListener.sessionConnected(_session, conn);
					// Because sessionConnected ran first, _firstAuthentication is true here, so
					// the subscription is begun.
					_sessionListener.sessionAuthenticated(_session, conn);
				}
			}
		});
	}

	@Override
	public void disconnect()
	{
		log.debugCall("disconnect");

		if (_subscription != null)
			endSubscription();

		_session.removeSessionListener(_sessionListener);

		_pendingExpirations.clear();

		super.disconnect();
	}

	public synchronized SessionRecordPKSet getSessionRecords() {
		return(_sessionRecords);
	}

	public synchronized NodePKSet getNodes() {
		return(_nodes);
	}

	/**
	 * returned value is read-only...
	 * 
	 * @return Set of entries currently known to this Mgr
	 */
	public Set<E> getEntries() {
		return(_publicEntries);
	}

	/**
	 * returns the abstract entry for a given 'pk', if it exists
	 * 
	 * @param key the entry primary key, or <code>null</code>
	 * 
	 * @return <code>null</code> if pk is <code>null</code> or there was no entry for the provided primary key
	 */
	protected E getAbstractEntryForPK(PrimaryKey key) {
		return(key == null ? null : _entryByPK.get(key));
	}

	public Session getSession() {
		return(_session);
	}

	public boolean getSurvivesSessionDisconnect() {
		return(_survivesSessionDisconnect);
	}

	public synchronized long getInactiveEntryLifetime() {
		return(_inactiveEntryLifetime);
	}

	/**
	 * replaces constructor argument with a new (smaller) inactive
	 * entry lifetime...
	 * 
	 * @param inactiveEntryLifetime in milliseconds, the new (decreased) lifetime
	 * 
	 * @throws UnsupportedOperationException when this WeakSingleton instance is a "shared" instance
	 * @throws IllegalArgumentException when the provided inactiveEntryLifetime
	 * 			is smaller than {@link #MIN_INACTIVE_ENTRY_LIFETIME} or LARGER
	 * 			than the current inactive entry lifetime...
	 */
	public void reduceInactiveEntryLifetime(long inactiveEntryLifetime) {
		log.debugCall("reduceInactiveEntryLifetime", inactiveEntryLifetime);

		if (getInstanceHolder() != null)
			// other users of a shared instance can't be told that the lifetime changed
			throw new UnsupportedOperationException(
				"reduceInactiveEntryLifetime cannot be called for shared AbstractMgr instance");

		if (inactiveEntryLifetime < MIN_INACTIVE_ENTRY_LIFETIME)
			throw new IllegalArgumentException("inactive entry lifetime must be >= " + MIN_INACTIVE_ENTRY_LIFETIME / 1000 + " seconds");

		synchronized (this) {
			// The lifetime can only shrink, so entries already queued never expire later than they
			// would have before.
			if (inactiveEntryLifetime > _inactiveEntryLifetime)
				throw new IllegalArgumentException("inactive entry lifetime cannot be increased");

			_inactiveEntryLifetime = inactiveEntryLifetime;
		}

		// re-check pending expirations against the new lifetime
		_session.invokeLater(new Runnable() {
			public void run() {
				requestRescheduleExpireFinished();
			}
		});
	}

	public boolean isInactiveEntryUpdateAllowed() {
		return(_inactiveEntryUpdateAllowed);
	}

	/**
	 * false by default
	 */
	public void setInactiveEntryUpdateAllowed(boolean inactiveEntryUpdateAllowed) {
		_inactiveEntryUpdateAllowed = inactiveEntryUpdateAllowed;
	}

	protected abstract void fireEntryAdded(E entry);
	protected abstract void fireEntryChanged(int priorState, E entry);
	protected abstract void fireEntryExpired(E entry);

	/**
	 * updates an existing entry unless it is fresh or inactive and the value hasn't changed
	 * 
	 * @param entry the entry to update
	 * @param value new value, or <code>null</code> to fail the entry
	 */
	private void updateEntry(E entry, V value)
	{
		log.debugCall("updateEntry", entry, (value == null ? null : value.getPrimaryKey()));
		int state = entry.getState();
		// Only a non-null value can take this shortcut; null always goes on to fail the entry.
		if (((state == STATE_ACTIVE_FRESH) || (state == STATE_INACTIVE)) &&
				(value != null) && (entry.getValue().equals(value)))
			// nothing is changed -- state can't be changed, value can't be changed, entry set can't be altered...
			return;

		updateEntryAlways(entry, value);
	}

	/**
	 * called by updateEntry when the entry has to change
	 * 
	 * @param entry the entry to update
	 * @param value 'best value' -- or <code>null</code> if caller can't determine way forward elsewhere
	 */
	private void updateEntryAlways(E entry, V value)
	{
		log.debugCall("updateEntryAlways", entry, (value == null ? null : value.getPrimaryKey()));

		int state = entry.getState();
		long entryFinishedTime = entry.getEntryFinishedTime();

		long now = System.currentTimeMillis() + _session.getTimeMilliCorrection();
		// Explicit entries start without a PK, so they enter _entryByPK only once a resolving
		// value with a PK arrives.
		if (((state == STATE_WORKING) || (state == STATE_INDETERMINATE)) &&
				(value != null) && (value.getPrimaryKey() != null))
			_entryByPK.put(value.getPrimaryKey(), entry);

		int newState;
		if (state == STATE_INDETERMINATE) {
			_indeterminateEntries.remove(entry);
			_indeterminatePendingFailure.remove(entry);
		}

		if (value == null)
			newState = STATE_FAILED;
		else if (isActive(value))
			newState = (_isFresh ? STATE_ACTIVE_FRESH : STATE_ACTIVE_STALE);
		else
			newState = STATE_INACTIVE;

		// A failure keeps the entry's last value.
		BusinessObject actualNewValue = ((value == null) ? entry.getValue() : value);
		long newEntryFinishedTime = 0L;
		// Finished time never goes before creation or a previous finished time. For example,
		// creation at 1,000,000 with an inactive begin time of 990,000 gives 1,000,000.
		if ((newState == STATE_FAILED) || (newState == STATE_INACTIVE)) {
			// conveniently, entry creation time is already adjusted to handle server time issues...
			long lastTime = Math.max(entry.getEntryAdjustedCreationTime(), entry.getEntryFinishedTime());
			if (newState == STATE_FAILED)
				newEntryFinishedTime = Math.max(lastTime, now);
			else {
				newEntryFinishedTime = Math.max(lastTime, getInactiveBeginTimeOrNow(value, now));
			}
		}

		// the expiration queue is sorted by finished time, so the entry has to leave
		// it before its finished time changes
		if ((entryFinishedTime != newEntryFinishedTime) && (entryFinishedTime != 0L)) {
			// When the head of the queue leaves, the timer set for it no longer matches, so the
			// next head has to be rescheduled.
			boolean wasFirst = (_pendingExpirations.first() == entry);
			_pendingExpirations.remove(entry);
			if (wasFirst)
				requestRescheduleExpireFinished();
		}

		entry.update(newState, (V) actualNewValue, newEntryFinishedTime);

		// The entry is re-added only after update(), so the comparator sorts it by its new
		// finished time.
		if ((entryFinishedTime != newEntryFinishedTime) && (newEntryFinishedTime != 0L)) {
			_pendingExpirations.add(entry);

			// reschedule if this entry is now the first to expire
			if (_pendingExpirations.first() == entry)
				requestRescheduleExpireFinished();
		}

		fireEntryChanged(state, entry);
	}

	/**
	 * called after adding an entry to queue, updating while in queue remotely etc.
	 * 
	 * this method makes sure that the timer for the arbitrary entry ending at the 'front' of the
	 * queue will eventually fire...
	 */
	private void requestRescheduleExpireFinished() {
		log.debugCall("requestRescheduleExpireFinished");
		// The reschedule fields are unsynchronized, so this must run on the session thread.
		_session.getThreadModel().verifyInThreadModel();

		// throttle these by scheduling a minimum delay amount of time
		long minScheduleTime = System.currentTimeMillis() + EXPIRATION_QUEUE_CHECK_INTERVAL;
		// While a request is pending, a new request would fire no earlier, so it is dropped. This
		// keeps checks at least EXPIRATION_QUEUE_CHECK_INTERVAL apart.
		if (_rescheduleRequested && (minScheduleTime >= _nextRescheduleTime))
			// there's already a 'pending schedule request' that will occur no later
			return;

		_rescheduleRequested = true;
		_nextRescheduleTime = minScheduleTime;
		_session.invokeLater(new Runnable() {
			public void run() {
				rescheduleExpireFinished();
			}
		}, EXPIRATION_QUEUE_CHECK_INTERVAL);
	}

	protected void rescheduleExpireFinished()
	{
		log.debugCall("rescheduleExpireFinished");
		_rescheduleRequested = false;

		if (!_pendingExpirations.isEmpty()) {
			E headEntry = _pendingExpirations.first();
			long now = System.currentTimeMillis() + _session.getTimeMilliCorrection();
			// Example: finished at 1,000,000, lifetime 120,000 and now 1,050,000 give 70,000 +
			// 5,000 = 75,000 ms.
			long delay = headEntry.getEntryFinishedTime() + getInactiveEntryLifetime() - now;
			// adjust by ENTRY_EXPIRATION_DELAY -- it's ok if entries continue to update a few milliseconds
			// before expiring...
			delay = Math.max(0L, delay + ENTRY_EXPIRATION_DELAY);
			// A delay of Integer.MAX_VALUE ms (about 24.8 days) or more is not scheduled, because
			// it would not fit the int argument.
			if (delay < Integer.MAX_VALUE)
				_session.invokeLater(_expireFinished, (int) delay);
		}
	}

	protected void handleConnectedAndAuthenticated(boolean firstAuthentication) {
		log.debugCall("handleConnectedAndAuthenticated");

		waitUntilFullyInitialized();

		// maintain nodes...
		synchronized (this) {
			Set principals = _session.getPrincipals();
			_nodes = SecurityUtil.getFullAccessNodes(principals);

			// maintain sessionRecords...
			_sessionRecords = (SessionRecordPKSet) _sessionRecords.withAdd(
				SessionRecordPrincipal.getSessionRecordPrincipal(principals).getSessionRecord());
		}

		// Only the first authentication after a connect starts the subscription and marks
		// indeterminate entries for failure.
		if (!firstAuthentication)
			return;

		if (_subscription == null)
			beginSubscription(0, 1);

		if (_subscription.isFresh())
			log.error("handleConnectedAndAuthenticated: subscription was fresh when connection first authenticated");

		// entries that are still indeterminate are failed once the subscription has
		// delivered its results, unless a matching value arrives first
		_indeterminatePendingFailure.addAll(_indeterminateEntries);

	}

	/**
	 * disconnects this Mgr if it doesn't survive a session disconnect; otherwise
	 * just ends the subscription
	 */
	protected void handleDisconnected() {
		log.debugCall("handleDisconnected");

		waitUntilFullyInitialized();

		if (!_survivesSessionDisconnect) {
			disconnect();
			return;
		}

		if (_subscription != null)
			endSubscription();
	}

	private static long getPastBiasedServerNow(Session session) {
		// Applies the server time correction only when it is negative, so the result is never
		// later than either the local clock or the corrected server time. For example, a
		// correction of +5000 gives local time, and -5000 gives local time - 5000.
		return(System.currentTimeMillis() + Math.min(0, session.getTimeMilliCorrection()));
	}

	/**
	 * Null when no subscription is running.
	 */
	MgrTableSubscription _subscription;

	private static class RestartTask<K extends PrimaryKey, V extends BusinessObject, D extends BusinessObjectDelta, E extends AbstractEntry<V>>
		implements Runnable
	{
		private final WeakReference<AbstractMgr<K,V,D,E>> _mgrRef;
		private final int _maxRange;
		private final int _restartDelay;

		RestartTask(AbstractMgr<K,V,D,E> mgr, int maxRange, int restartDelay) {
			_mgrRef = new WeakReference<AbstractMgr<K,V,D,E>>(mgr);
			_maxRange = maxRange;
			_restartDelay = restartDelay;
		}

		public void run() {
			AbstractMgr<K,V,D,E> mgr = _mgrRef.get();
			// Does nothing if a subscription was started in the meantime, for example by a new
			// authentication.
			if ((mgr == null) || (mgr._subscription != null))
				return;

			mgr.beginSubscription(_maxRange, _restartDelay);
		}
	}

	static class MgrTableSubscription<K extends PrimaryKey, V extends BusinessObject, D extends BusinessObjectDelta, E extends AbstractEntry<V>>
		extends TableSubscription<K,V,D>
	{
		private final LoggingContext tsLog = LoggingContext.Factory.create(getClass(), this);
		private WeakReference<AbstractMgr<K,V,D,E>> _mgrRef;
		/**
		 * Set only on a replacement, until it takes over or gives up.
		 */
		private WeakReference<MgrTableSubscription<K,V,D,E>> _obsoleteRef;
		private MgrTableSubscription _replacement;
		/**
		 * The result map size beyond the Mgr's entries that is accepted before a replacement is
		 * considered.
		 */
		int _expectedExcess = 0;
		private List<Query> _coverageQueries;
		private Map<K, V> _coverageResultMap;
		private CommandTask _coverageTask;

		private final int _restartDelay;

		MgrTableSubscription(
				Query query, List<Query> coverageQueries,
				AbstractMgr<K,V,D,E> mgr,
				MgrTableSubscription<K,V,D,E> obsoleteRef,
				int restartDelay)
		{
			super(query, 0);

			if (tsLog.isDebugEnabled())
				tsLog.debugCall("<init>", query, coverageQueries,
					mgr == null ? "null" : "non-null",
					obsoleteRef == null ? "null" : "non-null",
					restartDelay);

			_coverageQueries = coverageQueries;

			_mgrRef = new WeakReference<AbstractMgr<K,V,D,E>>(mgr);
			_obsoleteRef = (obsoleteRef == null ? null : new WeakReference<MgrTableSubscription<K,V,D,E>>(obsoleteRef));

			_restartDelay = restartDelay;
		}

		public void execute(final Session session)
		{
			tsLog.debugCall("execute", session);
			// Coverage queries run one at a time. Each success removes its query and calls execute
			// again, and the subscription itself starts only once the list is empty.
			if (!_coverageQueries.isEmpty()) {
				final Query coverageQuery = _coverageQueries.get(0);
				_coverageTask =
					new CommandTask(new QueryBusinessObjectsCmd(coverageQuery)) {
						public void commandSucceeded(Object retVal) {
							_coverageQueries.remove(coverageQuery);
							_coverageTask = null;
							if (_coverageResultMap == null)
								_coverageResultMap = new HashMap<K,V>();
							_coverageResultMap.putAll((Map<K,V>) retVal);
							if (tsLog.isDebugEnabled())
								tsLog.debug("execute._coverageTask: returned " + ((Map<?,?>) retVal).size() + " entries");
							MgrTableSubscription.this.execute(session);	// kick off next one here -- gets either the next coverage query (if any) or the 'primary' query
						}
						public void commandFailed(Throwable failure) {
							subscriptionFailed(failure);
						}
					};
				if (tsLog.isDebugEnabled())
					tsLog.debug("execute: executing static query first: " + coverageQuery);
				// since we're refreshing the entire cache, we 'have time' to start...
				session.execute(_coverageTask, session.getDefaultExecutionTimeout() * 10);
			}
			else
				// since we're refreshing the entire cache, we 'have time' to start...
				session.execute(this, session.getDefaultExecutionTimeout() * 10);
		}

		@Override
		public void disconnect()
		{
			// While a coverage query is running, the subscription itself has not been executed, so
			// only the coverage task is stopped.
			if (_coverageTask != null)
				_coverageTask.getSession().stop(_coverageTask, new InterruptedException(), Integer.MAX_VALUE);
			else
				super.disconnect();
		}

		private AbstractMgr<K,V,D,E> getMgr()
		{
			return(_mgrRef == null ? null : _mgrRef.get());
		}

		private MgrTableSubscription<K,V,D,E> getObsolete()
		{
			return(_obsoleteRef == null ? null : _obsoleteRef.get());
		}

		public void tableSubscriptionReady(Map<K,V> resultMap)
		{
			if (tsLog.isDebugEnabled())
				tsLog.debugCall("tableSubscriptionReady", resultMap.getClass().getName() + "[" + resultMap.size() + "]");

			// A subscription created with an obsolete reference is a replacement. Its initial
			// results are not processed, because the running subscription has already delivered
			// them.
			if (_obsoleteRef != null)
				replaceObsolete();
			else {
				AbstractMgr<K,V,D,E> mgr = getMgr();
				if (mgr != null) {
					mgr._lastFreshTime = getPastBiasedServerNow(getSession());
					// update whatever can be updated (ready is no harder to imagine than another update)
					mgr._isFresh = true;
					Map<K,V> useResultMap = null;
					// Coverage results come first and the subscription's own results overwrite
					// them for the same key. The coverage map is dropped so it is merged only
					// once.
					if (_coverageResultMap != null) {
						useResultMap = _coverageResultMap;
						useResultMap.putAll(getResultMap());
						_coverageResultMap = null;
					}
					else
						useResultMap = getResultMap();

					process(mgr, useResultMap);

					// Records how far the result map already exceeds the entries, so the
					// replacement test only reacts to growth beyond that. Math.max keeps it from
					// shrinking across ready calls.
					_expectedExcess = Math.max(_expectedExcess, useResultMap.size() - mgr._entries.size());

					completeIndeterminateFailures(mgr);

					// the complete result has arrived, so stale entries are fresh again
					translateState(mgr, STATE_ACTIVE_STALE, STATE_ACTIVE_FRESH);
					mgr.setFresh(true);
				}
			}
		}

		private void replaceObsolete() {
			tsLog.debugCall("replaceObsolete");
			MgrTableSubscription<K,V,D,E> obsolete = getObsolete();
			AbstractMgr<K,V,D,E> mgr = (obsolete == null ? null : obsolete.getMgr());
			// Takes over only while both the obsolete subscription and the Mgr are fresh, and the
			// obsolete one still names this as its replacement. Otherwise this subscription
			// discards itself.
			if ((obsolete != null) && obsolete.isFresh() &&
					(mgr != null) && mgr.isFresh() &&
					(obsolete._replacement == this))
			{
				if (tsLog.isDebugEnabled())
					tsLog.debug("replaceObsolete: replacing previous subscription" +
						" for a savings of " + (obsolete.getResultMap().size() -
							this.getResultMap().size()) + " instances");
				// The Mgr reference is moved here and mgr._subscription is repointed before
				// obsolete.disconnect(). Any later callback from the obsolete subscription then
				// finds no Mgr and is no longer the Mgr's subscription, so it cannot stale entries
				// or schedule a restart.
				_mgrRef = obsolete._mgrRef;
				_obsoleteRef = null;
				obsolete._mgrRef = null;
				obsolete._replacement = null;
				mgr._subscription = this;
				obsolete.disconnect();
				// Reset rather than maxed: the excess now starts from the replacement's own
				// smaller result map.
				_expectedExcess = this.getResultMap().size() - mgr._entries.size();
				mgr._lastFreshTime = getPastBiasedServerNow(getSession());
			}
			else
			{
				if (tsLog.isDebugEnabled())
					tsLog.debug("replaceObsolete: unable to replace obsolete MgrTableSubscription" +
						": obsolete=" + (obsolete == null ? "" : "non-") + "null" +
						", mgr=" + (mgr == null ? "" : "non-") + "null" +
						", obsolete.isFresh()=" + (obsolete == null ? "null" : obsolete.isFresh()) +
						"mgr.isFresh()=" + (mgr == null ? "null" : mgr.isFresh()));
				if ((obsolete != null) && (obsolete._replacement == this))
					obsolete._replacement = null;
				// kill ourselves -- the other one is still running just fine...
				disconnect();
			}
		}

		/**
		 * processes updated and inserted values; when the subscription's result map has
		 * grown far beyond the entries the Mgr keeps, a replacement subscription is started
		 */
		public void tableSubscriptionUpdated(
			Map<K,V> resultMap,
			Map<K,V> updatedValues, Map<K,V> insertedValues,
			Set<K> deletedValueKeys)
		{
			tsLog.debugCall("tableSubscriptionUpdated", "..", "..", "..");
			AbstractMgr<K,V,D,E> mgr = getMgr();
			if (mgr == null)
				return;

			// Every update moves _lastFreshTime forward, which later narrows getQueryCutoff.
			mgr._lastFreshTime = getPastBiasedServerNow(getSession());
			mgr._isFresh = true;

			if (updatedValues != null)
				process(mgr, updatedValues);
			if (insertedValues != null)
				process(mgr, insertedValues);

			completeIndeterminateFailures(mgr);

			int previousState = getPrevState();
			if (previousState == STATE_ACTIVE_STALE) {
				// any entry that's in STATE_ACTIVE_STALE needs to
				// pass to STATE_ACTIVE_FRESH
				translateState(mgr, STATE_ACTIVE_STALE, STATE_ACTIVE_FRESH);
				mgr.setFresh(true);
			}

			// Worked example: 200 entries, _expectedExcess 100 and a result map of 1400. Then 1400
			// - 300 = 1100 >= 1000 and 1400 > 900, so a replacement starts.
			if (((resultMap.size() - (mgr._entries.size() + _expectedExcess)) >= 1000) &&			// minimum excess before replacing a subscription
					(resultMap.size() > 3 * (mgr._entries.size() + _expectedExcess)) &&				// more than 2/3 savings in resultMap size
					mgr._indeterminateEntries.isEmpty() &&	// no indeterminate entries
					(_replacement == null))					// none in flight..!
			{
				// start a replacement subscription; it takes over once it is ready
				_replacement = mgr.createSubscription(null, this, 0, 1);
				// The replacement was created with a null Mgr, so its getMgr() returns null and
				// its callbacks leave the Mgr alone until replaceObsolete hands over _mgrRef.
				getSession().execute(_replacement, getSession().getDefaultExecutionTimeout() * 10);
				tsLog.debug("tableSubscriptionUpdated: starting replacement subscription");
			}
		}

		void process(AbstractMgr<K,V,D,E> mgr, Map<K,V> map) {
			// A single value needs no ordering.
			if (map.size() == 1)
				mgr.valueArrived(map.values().iterator().next());
			else {
				ArrayList<V> inactiveEntries = new ArrayList<V>(map.values());
				Collections.sort(inactiveEntries, mgr.getProcessingCmp());

				int size = inactiveEntries.size();
				for (int ii = 0; ii < size; ii++)
					mgr.valueArrived(inactiveEntries.get(ii));
			}
		}

		// fails all entries that are pending failure after the subscription's results were processed
		void completeIndeterminateFailures(AbstractMgr<K,V,D,E> mgr) {
			tsLog.debugCall("completeIndeterminateFailures", "..");
			// The loop ends only because updateEntryAlways removes each indeterminate entry from
			// _indeterminatePendingFailure when it fails it.
			while (!mgr._indeterminatePendingFailure.isEmpty())
				mgr.updateEntry(mgr._indeterminatePendingFailure.iterator().next(), null);
		}

		/**
		 * called when the subscription becomes stale; fresh entries become stale
		 */
		public void tableSubscriptionStale()
		{
			tsLog.debugCall("tableSubscriptionStale");
			AbstractMgr<K,V,D,E> mgr = getMgr();
			if (mgr != null) {
				translateState(mgr, STATE_ACTIVE_FRESH, STATE_ACTIVE_STALE);
				mgr.setFresh(false);
			}
		}

		public void tableSubscriptionDone(Throwable failure)
		{
			tsLog.debugCall("tableSubscriptionDone", failure);
			subscriptionFailed(failure);
		}

		void subscriptionFailed(Throwable failure) {
			tsLog.debugCall("subscriptionFailed", failure);

			MgrTableSubscription<K,V,D,E> obsolete = getObsolete();
			if ((obsolete != null) && (obsolete._replacement == this))
				obsolete._replacement = null;

			AbstractMgr<K,V,D,E> mgr = getMgr();
			if (mgr != null) {
				translateState(mgr, STATE_ACTIVE_FRESH, STATE_ACTIVE_STALE);
				mgr.setFresh(false);

				if (mgr._subscription == this) {
					mgr._subscription = null;
					int maxRange;
					if (failure == null) {
						tsLog.debug("subscriptionFailed: restarting");
						maxRange = 0;
					}
					else {
						// query usage and security failures won't go away by restarting
						if ((failure instanceof QueryUsageException) ||
								((failure instanceof SecurityException) && !(failure instanceof RowCountExceededException)))
						{
							tsLog.info("subscriptionFailed: " + failure);
							// mgr._subscription is already null and no RestartTask is scheduled,
							// so this failure ends the subscription for good.
							disconnect();
							return;
						}

						// Example: 20,000 gives " in 20s", 1,500 gives " in 1.5s", and 100 or less
						// gives no text.
						String delayStr = (_restartDelay > 10 * 1000 ?
							(" in " + (_restartDelay / 1000) + "s") :
							(_restartDelay > 100 ?
								(" in " + (_restartDelay / 1000) + "." + ((_restartDelay / 100) % 10) + "s") :
								""));
						// RowCountExceededException was excluded from the security check above and
						// is handled here by subdividing the query.
						if (failure instanceof RowCountExceededException) {
							// too many rows: restart with the query split into two-minute ranges
							tsLog.info("subscriptionFailed: subdividing and restarting subscription" + delayStr + ": " + failure);
							maxRange = 120 * 1000;
						}
						else {
							tsLog.info("subscriptionFailed: restarting subscription" + delayStr + ": " + failure);
							maxRange = 0;
						}
					}

					// The delay doubles on each restart: 1, 2, 4, 8 ... ms from the initial value
					// of 1.
					mgr.getSession().invokeLater(new RestartTask<K,V,D,E>(mgr, maxRange, _restartDelay * 2), _restartDelay);
				}
			}
		}

		void translateState(AbstractMgr<K,V,D,E> mgr, int previousState, int newState)
		{
			if (newState == STATE_ACTIVE_FRESH)
				mgr._isFresh = true;
			else if (newState == STATE_ACTIVE_STALE)
				mgr._isFresh = false;

			for (AbstractEntry<V> entryObj : mgr._entries)
				if (entryObj.getState() == previousState) {
					E entry = (E) entryObj;
					entry.update(newState, entry.getValue(), entry.getEntryFinishedTime());
					mgr.fireEntryChanged(previousState, entry);
				}
		}
	}

	/**
	 * restartDelay is the delay before the first restart after a failure.
	 */
	void beginSubscription(int maxRange, int restartDelay)
	{
		if (log.isDebugEnabled())
			log.debugCall("beginSubscription", maxRange, restartDelay);
		_subscription = createSubscription(this, null, maxRange, restartDelay);
		_subscription.execute(_session);
	}

	MgrTableSubscription createSubscription(
		AbstractMgr<K,V,D,E> mgr,
		MgrTableSubscription<K,V,D,E> obsolete,
		int maxRange, int restartDelay)
	{
		if (log.isDebugEnabled())
			log.debugCall("createSubscription",
				mgr == null ? null : "non-null",
				obsolete == null ? null : "non-null",
				maxRange, restartDelay);
		long queryCutoff = getQueryCutoff();
		List<Query> coverageQueries = new LinkedList<Query>();

		if (maxRange != 0) {
			// split the range from the cutoff up to a point definitely in the past into
			// static coverage queries of at most maxRange each
			long computedUpperBound = getPastBiasedServerNow(_session) - 60000L;
			// Rounds down to a 30-second boundary, so the bound is at least 60 s before the
			// past-biased now. For example, 1,000,045,000 becomes 1,000,020,000.
			computedUpperBound -= (computedUpperBound % 30000L);
			if (queryCutoff > computedUpperBound) {
				log.warn("createSubscription: computed cutoff time " +
					StringUtil.getShortUTCDate(queryCutoff) + " is not definitely in past (" +
					StringUtil.getShortUTCDate(computedUpperBound) + ")");
				queryCutoff = computedUpperBound;
			}

			if (computedUpperBound > queryCutoff) {
				long originalCutoff = queryCutoff;
				queryCutoff = computedUpperBound;
				// Ceiling division, so the last range may be shorter. For example, a 300,000 ms
				// span with maxRange 120,000 gives (300,000 + 119,999) / 120,000 = 3 ranges: two
				// of 120,000 ms and one of 60,000 ms, clipped at queryCutoff.
				int numRanges = (int) ((queryCutoff - originalCutoff + maxRange - 1) / maxRange);
				for (int ii = 0; ii < numRanges; ii++) {
					long lower = originalCutoff + ii * maxRange;
					long upper = Math.min(originalCutoff + (ii + 1) * maxRange, queryCutoff);
					// Each coverage query selects what getQuery(lower) selects and getQuery(upper)
					// does not. The subscription itself uses getQuery(computedUpperBound), so
					// together they cover getQuery of the original cutoff.
					Query useCoverageQuery = QueryUtil.getInstance().andNot(
						getQuery(lower),
						getQuery(upper));
					coverageQueries.add(useCoverageQuery);
				}
			}
		}

		return(new MgrTableSubscription<K,V,D,E>(getQuery(queryCutoff), coverageQueries, mgr, obsolete, restartDelay));
	}

	/**
	 * good to put this logic in one place so that it remains synchronized with the code
	 * that processes query results...
	 * winds the clock back an entire inactive entry lifetime when first fresh or when inactive
	 * entries can be updated, otherwise one minute before the last fresh time;
	 * 
	 * *if* there is an indeterminate entry outstanding that precedes the otherwise calculated 'cutoff',
	 * then reduce the cutoff further, yet, as well...
	 */
	long getQueryCutoff()
	{
		long queryCutoff;
		// 0 means no subscription has ever been fresh.
		if (_lastFreshTime == 0) {
			log.debug("getQueryCutoff: first fresh");
			queryCutoff = getPastBiasedServerNow(_session) - getInactiveEntryLifetime();
		}
		else if (isInactiveEntryUpdateAllowed()) {
			// inactive entries can be updated, so the whole lifespan must remain covered
			log.debug("getQueryCutoff: inactive entries can be updated");
			queryCutoff = getPastBiasedServerNow(_session) - getInactiveEntryLifetime();
		}
		else {
			// one more minute to cover entries that became inactive recently
			queryCutoff = _lastFreshTime - 60000L;
			if (log.isDebugEnabled())
				log.debug("getQueryCutoff: was last fresh at " + StringUtil.getShortUTCDate(_lastFreshTime));
		}

		if (log.isDebugEnabled() && !_indeterminateEntries.isEmpty())
			log.debug("getQueryCutoff: adjusting for indeterminate entries");
		for (E entry : _indeterminateEntries) {
			// Reaches 30 s before the creation of each indeterminate entry, so the query still
			// covers the value its command may have produced.
			queryCutoff = Math.min(queryCutoff, entry.getEntryAdjustedCreationTime() - 30000L);
		}

		// binning
		queryCutoff -= (queryCutoff % MIN_INACTIVE_ENTRY_LIFETIME);

		if (log.isDebugEnabled())
			log.debug("getQueryCutoff: returning " + StringUtil.getShortUTCDate(queryCutoff));
		// The cutoff is rounded down to a multiple of MIN_INACTIVE_ENTRY_LIFETIME, which only
		// moves it earlier. For example, 1,000,045,000 becomes 999,960,000. Cutoffs computed
		// within the same two-minute bin therefore give the same query.
		return(queryCutoff);
	}

	/**
	 * Callers check that a subscription exists before calling.
	 */
	protected void endSubscription()
	{
		log.debugCall("endSubscription");
		_subscription.disconnect();
		_subscription = null;
	}

	/**
	 * adds an explicit entry for a value that the given command is expected to produce,
	 * and follows the command to update the entry with the actual result
	 * 
	 * @param commandTask the command producing the value
	 * @param expectedValue the expected value, without a primary key
	 * @param actualFromReturnValue extracts the actual value from the command's return value
	 */
	protected AbstractEntry addExpectedValue(CommandTask commandTask,
		final V expectedValue,
		final BusinessObjectFunction<V> actualFromReturnValue)
	{
		log.debugCall("addExpectedValue", "..", "..", "..");
		// An explicit entry has no PK until its command result arrives.
		if (expectedValue.getPrimaryKey() != null)
			throw new IllegalArgumentException("expected value should not include a primary key (how do you know the future?)");

		final E entry = newEntryInstance(true, STATE_WORKING, expectedValue,
			// the finished time is set once the result comes back
			System.currentTimeMillis() + _session.getTimeMilliCorrection(),
			0,
			commandTask, null);

		Runnable addEntry = new Runnable() {
			public void run() {
				_entries.add(entry);
				fireEntryAdded(entry);
			}
		};
		// On the session thread the entry is added at once, so it is in _entries before this
		// method returns. Otherwise the add is posted.
		if (_session.getThreadModel().isInThreadModel())
			addEntry.run();
		else
			_session.invokeLater(addEntry);

		commandTask.addClientTaskListener(new ClientTask.Listener() {
			public void clientTaskStateChanged(
				ClientTask clientTask, int prevState, int state)
			{
				if (log.isDebugEnabled())
					log.debug("addExpectedValue.ClientTask.Listener: " + entry + " -> " + CommandTask.getStateName(state) + " (" + CommandTask.getServerTransactionStatusName(commandTask.getServerTransactionStatus()) + ")");

				if (state == 2)		// command started
					beginIndeterminate(entry, false);
				else if (state == 3) {		// command finished
					switch (commandTask.getServerTransactionStatus()) {

						case 10: {		// success
							Object retVal = commandTask.getReturnValue();
							V retValue = null;
							try { retValue = actualFromReturnValue.run(retVal); }
							catch (Exception e) { log.warn("addExpectedValue: unable to retrieve actual result from returned value", e); }

							// command response arrived after the entry already failed
							if ((retValue != null) && (entry.getState() == STATE_FAILED)) {
								commandResponseArrivedLate(entry, retValue);
								return;
							}

							updateEntry(entry, retValue);
							return;
						}

						case 11:		// rollback
							if (log.isDebugEnabled())
								log.debug("addExpectedValue: rollback detected: task.getFailure() = " + commandTask.getFailure());
							// only fail the instance if it's not already failed...
							if (entry.getState() != STATE_FAILED) {
								BusinessObject retValue = getRollbackResult(entry, commandTask, expectedValue);
								updateEntry(entry, (V) retValue);
							}
							return;

						default:
							log.info("addExpectedValue: server txn status was " + CommandTask.getServerTransactionStatusName(commandTask.getServerTransactionStatus()));
							// Unknown outcome: the entry stays indeterminate until a matching
							// value arrives or the scheduled failure runs.
							beginIndeterminate(entry, true);
							break;
					}
				}
			}
		});

		return(entry);
	}

	/**
	 * moves an entry into STATE_INDETERMINATE
	 * 
	 * @param entry the <code>AbstractEntry</code> whose outcome is unknown
	 * @param scheduleFailure if <code>true</code>, the entry is failed after
	 * 			{@link #INDETERMINATE_TIMEOUT} if it is still indeterminate -- right away when
	 * 			the subscription is fresh, otherwise once the subscription has delivered its results
	 */
	void beginIndeterminate(final E entry, boolean scheduleFailure)
	{
		log.debugCall("beginIndeterminate", entry);

		// INDETERMINATE_TIMEOUT is 90,000 ms.
		if (scheduleFailure) {
			_session.invokeLater(new Runnable() {
				public void run() {
					if (entry.getState() == STATE_INDETERMINATE)
						// a fresh subscription would already have delivered a matching value
						if ((_subscription != null) && _subscription.isFresh()) {
							updateEntry(entry, null);
						} else
							_indeterminatePendingFailure.add(entry);
				}
			}, INDETERMINATE_TIMEOUT);
		}

		// An entry made indeterminate twice (command started, then unknown status) is only changed
		// and reported once.
		if (entry.getState() != STATE_INDETERMINATE) {
			_indeterminateEntries.add(entry);
			// let listeners know the entry's outcome is now unknown
			int state = entry.getState();
			entry.update(STATE_INDETERMINATE, entry.getValue(), entry.getEntryFinishedTime());
			fireEntryChanged(state, entry);
		}
	}

	/**
	 * processes a value that arrived through the subscription
	 * 
	 * an existing entry for the value's PK is updated (inactive entries only if
	 * inactive entry updates are allowed); otherwise the value resolves a matching
	 * indeterminate entry or becomes a new entry -- unless it became inactive too
	 * long ago to be kept
	 * 
	 * @param value the (potentially new) object to be processed
	 */
	void valueArrived(V value)
	{
		log.debugCall("valueArrived", value.getPrimaryKey());

		if (!isEligible(value)) {
			log.debug("valueArrived: not eligible");
			return;
		}

		// A value arriving through the subscription is counted fresh, whatever the Mgr's _isFresh.
		int newState = (isActive(value) ? STATE_ACTIVE_FRESH : STATE_INACTIVE);

		E entry = _entryByPK.get(value.getPrimaryKey());
		if (entry != null) {
			// An inactive entry ignores newer values unless inactive entry updates are allowed.
			if ((entry.getState() != STATE_INACTIVE) || isInactiveEntryUpdateAllowed())
				updateEntry(entry, value);
			return;
		}

		// ignore values that became inactive too long ago
		long now = System.currentTimeMillis() + _session.getTimeMilliCorrection();
		long inactiveBeginTime =
			(newState == STATE_INACTIVE ? getInactiveBeginTimeOrNow(value, now) : 0);
		// Worked example: now 1,000,000,000 and lifetime 120,000 give a threshold of 999,910,000.
		// A value inactive since 999,900,000 is ignored, and one inactive since 999,950,000 is
		// kept.
		if ((inactiveBeginTime != 0) && (inactiveBeginTime < now - getInactiveEntryLifetime() + 30000)) {
			return;
		}

		// A value that resolves an outstanding command updates that explicit entry instead of
		// becoming a second entry for the same result.
		for (E entryObj : _indeterminateEntries) {
			if (isIndeterminateMatch(entryObj.getValue(), value)) {
				// The return right after updateEntry is required: updateEntry removes the entry
				// from _indeterminateEntries, and continuing this iteration would throw
				// ConcurrentModificationException.
				updateEntry(entryObj, value);
				return;
			}
		}

		// create and add entry to _entries && Q && pk map
		E valueEntry = newEntryInstance(false, newState, value, now, inactiveBeginTime, null, null);
		// An active value gets finished time 0 and so stays out of the expiration queue. An
		// inactive one is queued by its inactive begin time.
		_entries.add(valueEntry);

		_entryByPK.put(value.getPrimaryKey(), valueEntry);

		if (valueEntry.getEntryFinishedTime() != 0) {
			_pendingExpirations.add(valueEntry);
			if (_pendingExpirations.first() == valueEntry)
				requestRescheduleExpireFinished();
		}

		fireEntryAdded(valueEntry);
	}

	/**
	 * adds a new entry for a command result that arrived after its explicit entry
	 * had already failed (value definitely has a PK)
	 */
	void commandResponseArrivedLate(E entry, V value)
	{
		log.debugCall("commandResponseArrivedLate", entry, value.getPrimaryKey());

		int newState = (isActive(value) ? STATE_ACTIVE_FRESH : STATE_INACTIVE);

		if (_entryByPK.containsKey(value.getPrimaryKey()))
			throw new IllegalArgumentException("createLateEntryInstance called for PK already known by AbstractMgr");
		long now = System.currentTimeMillis() + _session.getTimeMilliCorrection();
		long inactiveBeginTime = (newState == STATE_INACTIVE ? getInactiveBeginTimeOrNow(value, now) : 0);
		E valueEntry = newEntryInstance(false, newState, value, now, inactiveBeginTime, null, entry);
		_entries.add(valueEntry);
		_entryByPK.put(value.getPrimaryKey(), valueEntry);

		if (valueEntry.getEntryFinishedTime() != 0) {
			_pendingExpirations.add(valueEntry);
			if (_pendingExpirations.first() == valueEntry)
				requestRescheduleExpireFinished();
		}

		fireEntryAdded(valueEntry);
	}

	@Override
	public String toString()
	{
		return(XMLUtil.toDebugString(this, 2));
	}

	public String defaultElementName()
	{
		return(null);
	}

	public void encodeToElement(DOMEncoder encoder, Element elem)
	{
		// _nodes is guarded by this Mgr's lock.
		synchronized (this) {
			elem.appendChild(encoder.encode("nodes", null, _nodes));
			elem.appendChild(encoder.encodeLong("inactiveEntryLifetime", getInactiveEntryLifetime()));
		}

		// Encoding iterates the synchronized set, which requires holding its lock.
		synchronized (_entries) {
			elem.appendChild(encoder.encode("entries", null, _entries));
		}

	}
}
