/*
 * Keeps a client-side holiday table in step with a session subscription to holidays. The
 * subscription is started in the constructor and calls back through a weak reference. Every ready
 * or update callback rebuilds a CompleteHolidayTable from the full result map, swaps it in under
 * the object lock, marks the manager fresh and notifies listeners. A stale callback only clears
 * freshness, and completion disconnects the manager. Currency lookups return views that read the
 * manager's current table on each query, and while any listener is registered, garbage collection
 * is blocked.
 */
package com.tallero.holiday;

import com.tallero.util.AbstractWeakSingleton;
import com.sydatro.client.Session;
import com.sydatro.client.TableSubscription;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.Currency;
import com.sydatro.util.ExceptionUtil;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

class ClientHolidayTableMgr
extends HolidayTableMgr
{
//	======================================================================
//	Logging

	private final LoggingContext log = LoggingContext.Factory.create(getClass());

//	======================================================================
//	Instance fields

	private final TableSubscription<HolidayPK,Holiday,HolidayDelta> _holidaySubscription;
	/**
	 * Null until the first snapshot arrives. It is read and replaced only under the object lock,
	 * and each update installs a new table rather than changing the old one.
	 */
	private CompleteHolidayTable _completeTable;

//	======================================================================
//	Holiday query subscription with a callback to this manager

	private static class WeakSubscription
	extends TableSubscription<HolidayPK,Holiday,HolidayDelta>
	{
		/**
		 * Only a weak reference is held, so the subscription handed to the session does not keep
		 * the manager reachable; once the manager is collected, callbacks are ignored.
		 */
		private WeakReference<ClientHolidayTableMgr> _mgrReference;

		WeakSubscription(WeakReference<ClientHolidayTableMgr> holidayTableMgrReference)
		{
			super(HolidayQuery.TRUE, Integer.MAX_VALUE);
			_mgrReference = holidayTableMgrReference;
		}

		@Override
		public void tableSubscriptionReady(Map<HolidayPK,Holiday> results)
		{
			ClientHolidayTableMgr mgr = _mgrReference.get();
			// Ready and update both pass the whole results map, so the manager always rebuilds
			// from the full set and never applies the insertions or removals one by one.
			if (mgr != null) mgr.subscriptionUpdated(results);
		}

		@Override
		public void tableSubscriptionUpdated(Map<HolidayPK,Holiday> results, Map<HolidayPK,Holiday> insertions,
				Map<HolidayPK,Holiday> removals, Set<HolidayPK> deletions)
		{
			ClientHolidayTableMgr mgr = _mgrReference.get();
			if (mgr != null) mgr.subscriptionUpdated(results);
		}

		@Override
		public void tableSubscriptionStale()
		{
			ClientHolidayTableMgr mgr = _mgrReference.get();
			if (mgr != null) mgr.subscriptionStale();
		}

		@Override
		public void tableSubscriptionDone(Throwable t)
		{
			ClientHolidayTableMgr mgr = _mgrReference.get();
			if (mgr != null) mgr.subscriptionDone(t);
		}
	}

// ======================================================================
// Holiday table listener instance variables

	private final CopyOnWriteArrayList<HolidayTableMgr.Listener> _listeners = new CopyOnWriteArrayList<HolidayTableMgr.Listener>();

//	======================================================================
//	Constructors

	ClientHolidayTableMgr(Session session, AbstractWeakSingleton.InstanceHolder<Session,HolidayTableMgr> sessionHolder)
	{
		super(session, sessionHolder, true);
		log.debugCall("<init>");
		_holidaySubscription = new WeakSubscription(new WeakReference<ClientHolidayTableMgr>(this));
		session.execute(_holidaySubscription, Integer.MAX_VALUE);
	}

//	======================================================================
//	Subscription callback methods

	void subscriptionUpdated(Map<HolidayPK,Holiday> results)
	{
		log.debugCall("subscriptionUpdated", "...");
		// The new table is installed first, so it is already in place when the manager is marked
		// fresh.
		setHolidays(results.values());
		setFresh(true);
	}

	void subscriptionStale()
	{
		log.debugCall("subscriptionStale");
		setFresh(false);
	}

	void subscriptionDone(Throwable t)
	{
		log.debugCall("subscriptionDone", t);
		// Calls the base disconnect directly, since this class's override would also disconnect
		// the subscription that has just finished.
		super.disconnect();
	}

	protected void setHolidays(Collection<Holiday> holidays)
	{
		synchronized (this)
		{
			// Readers that already hold the old table keep a consistent snapshot, because the
			// replacement is a separate object.
			_completeTable = new CompleteHolidayTable("-all-", holidays);
			int sz = _completeTable.getHolidays().size();
			int szc = _completeTable.getCurrencies().size();
			log.info("setHolidays: loaded "+sz+" unique days for "+szc+" currencies");
		}

		// Listeners run outside the lock over a copy-on-write snapshot, so they may add or remove
		// listeners. A RuntimeException from one listener is handled without stopping the rest.
		for (HolidayTableMgr.Listener l : _listeners)
		{
			try
			{
				l.holidayTableChanged(this);
			}
			catch (RuntimeException x)
			{
				ExceptionUtil.handleExceptionOrLog(x, log);
			}
		}
	}

	@Override
	public void disconnect()
	{
		_holidaySubscription.disconnect();
		super.disconnect();
	}
	
	@Override
	public CompleteHolidayTable getHolidayTable()
	{
		CompleteHolidayTable completeTable;
		synchronized (this)
		{
			// Throws until the first subscription result has loaded; isReady reports the same
			// condition.
			if (_completeTable == null) throw new IllegalStateException("Holiday table manager is not ready");
			completeTable = _completeTable;
		}
		return completeTable;
	}
	
	@Override
	public CurrencySpecificHolidayTable getHolidayTable(Currency c1, Currency c2)
	{
		CurrencySpecificHolidayTable table;

		if (c1 == null || c2 == null) throw new NullPointerException("Currencies must be non-null");

		// Equal currencies collapse to the single-currency table, named by that currency alone.
		if (c1.equals(c2))
		{
			return getHolidayTable(c1);
		}
		else
		{
			// The name keeps argument order, so swapping the two currencies gives a different name
			// for the same currency set.
			String key = c1.getName()+","+c2.getName();
			Set<Currency> c = new HashSet<Currency>(2);
			c.add(c1);
			c.add(c2);
			table = new CurrencySpecificHolidayTable(key, c, this);
		}

		return table;
	}

	@Override
	public CurrencySpecificHolidayTable getHolidayTable(Currency c1)
	{
		CurrencySpecificHolidayTable table;

		if (c1 == null) throw new NullPointerException("Currency must be non-null");

		table = new CurrencySpecificHolidayTable(c1.getName(), Collections.singleton(c1), this);

		return table;
	}

	@Override
	public CurrencySpecificHolidayTable getHolidayTable(Currency[] currencies)
	{
		// Duplicate currencies collapse in the set but each one still appears in the name, which
		// uses the currency's string form rather than getName. An empty array yields a table with
		// no currencies, which reports no holidays.
		Set<Currency> c = new HashSet<Currency>(currencies.length);
		StringBuilder key = new StringBuilder();
		for (Currency c1 : currencies)
		{
			c.add(c1);
			if (key.length() > 0) key.append(',');
			key.append(c1);
		}
		CurrencySpecificHolidayTable table = new CurrencySpecificHolidayTable(key.toString(), c, this);
		return table;
	}

	public synchronized boolean isReady()
	{
		return _completeTable != null;
	}

	// ======================================================================
//	Perishable implementation methods

	@Override
	public void addPerishableListener(Perishable.Listener l)
	{
		super.addPerishableListener(l);
		// Any perishable listener keeps the manager from being collected; removal recomputes from
		// both listener kinds.
		setAllowsGC(false);
	}

	@Override
	public void removePerishableListener(Perishable.Listener l)
	{
		super.removePerishableListener(l);
		recomputeAllowsGC();
	}

// ======================================================================
// Holiday table listener implementation methods

	@Override
	public void addHolidayTableMgrListener(HolidayTableMgr.Listener l)
	{
		_listeners.add(l);
		setAllowsGC(false);
	}

	@Override
	public void removeHolidayTableMgrListener(HolidayTableMgr.Listener l)
	{
		_listeners.remove(l);
		recomputeAllowsGC();
	}

// ======================================================================
// Private / package methods

	// Allow garbage collection only when no listeners of either kind remain
	private void recomputeAllowsGC()
	{
		setAllowsGC(_listeners.isEmpty() && getPerishableListeners().isEmpty());
	}

}
