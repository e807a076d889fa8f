package com.tallero.holiday;

import com.tallero.util.AbstractWeakSingleton;
import com.sydatro.client.Session;
import com.sydatro.util.Currency;
import com.sydatro.util.ReflectUtil;

/**
 * One client manager per Session, held weakly; when a server-side manager can be loaded, it is
 * returned instead for every caller of getInstance().
 */
public abstract class HolidayTableMgr
		extends AbstractWeakSingleton<Session, HolidayTableMgr>
{
	public static interface Listener
	{
		void holidayTableChanged(HolidayTableMgr source);
	}

	private static final String SERVER_MGR_CLASS_NAME =
			"com.tallero.holiday.ServerHolidayTableMgr";

	private static final InstanceHolder<Session, HolidayTableMgr> holder =
			new InstanceHolder<Session, HolidayTableMgr>()
			{
				protected HolidayTableMgr newInstance(Session forWhat,
				                                      InstanceHolder<Session, HolidayTableMgr> holder)
				{
					// Called by the holder when a Session has no manager yet.
					return new ClientHolidayTableMgr(forWhat, this);
				}
			};

	private static boolean serverInstanceKnown = false;
	private static HolidayTableMgr serverInstance = null;

	@SuppressWarnings({"unchecked"})
	private static synchronized HolidayTableMgr _getServerInstance()
	{
		// The lookup runs once; its result, including null, is cached by serverInstanceKnown, and
		// synchronization keeps the reflective call from running twice.
		if (!serverInstanceKnown)
		{
			try
			{
				serverInstance = (HolidayTableMgr) ReflectUtil.getClassForName(
						SERVER_MGR_CLASS_NAME).getMethod(
						"getServerInstance").invoke(null);
			}
			catch (Throwable unused)
			{
				// no server-side manager available: run as a client.
				serverInstance = null;
			}

			serverInstanceKnown = true;
		}

		return serverInstance;
	}

	public static HolidayTableMgr getInstance()
	{
		HolidayTableMgr mgr = _getServerInstance();
		// A server-side manager takes priority over the current Session's manager.
		return (mgr != null) ? mgr : getInstance(Session.getInstance());
	}

	public static HolidayTableMgr getInstance(Session session)
	{
		// Checked here so a null key never reaches the holder.
		if (session == null)
		{
			throw new IllegalArgumentException("session must be non-null");
		}
		return holder.getInstance(session);
	}

	protected HolidayTableMgr(Session session,
	                          InstanceHolder<Session, HolidayTableMgr> holder,
	                          boolean serverInstance)
	{
		super(session, holder, serverInstance);
	}

	/**
	 * Return the complete cross-currency Holiday table known to the server.
	 *
	 * @return the CompleteHolidayTable, a cache of the cross-currency Holiday
	 *         table known to the server.
	 */
	public abstract CompleteHolidayTable getHolidayTable();

	/**
	 * Return the current Holiday table for a single Currency.
	 *
	 * @param currency the Currency for which the holidays are desired.
	 *
	 * @return a CurrencySpecificHolidayTable for <code>currency</code>.
	 */
	public abstract CurrencySpecificHolidayTable getHolidayTable(Currency currency);

	/**
	 * Return the current Holiday table for a pair of Currencies.
	 *
	 * @param currency0 the first Currency for which the holidays are desired.
	 * @param currency1 the second Currency for which the holidays are desired.
	 *
	 * @return a CurrencySpecificHolidayTable for <code>currency0</code> and
	 *         <code>currency1</code>.
	 */
	public abstract CurrencySpecificHolidayTable getHolidayTable(Currency currency0,
	                                                             Currency currency1);

	/**
	 * Return the current Holiday table for a set of Currencies.
	 *
	 * @param currencies the array of Currencies for which the
	 *                   holidays are desired.
	 *
	 * @return a CurrencySpecificHolidayTable for <code>currencies</code>.
	 */
	public abstract CurrencySpecificHolidayTable getHolidayTable(Currency[] currencies);

	public abstract void addHolidayTableMgrListener(Listener listener);

	public abstract void removeHolidayTableMgrListener(Listener listener);
}
