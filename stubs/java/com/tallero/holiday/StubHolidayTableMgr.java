package com.tallero.holiday;

import com.sydatro.util.Currency;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Stands in for the trading server's holiday table manager, for the stand-in server
 * (stubserver.StubServer): it holds the data file's holidays, so that TradingSessionUtil gives a
 * new deal the spot day the client's TradingCalendar gives. It is in this package for the tables'
 * package-private constructors.
 */
public class StubHolidayTableMgr
extends HolidayTableMgr
{
	private final CompleteHolidayTable _table;

	public StubHolidayTableMgr(Collection<Holiday> holidays)
	{
		super(null, null, true);
		_table = new CompleteHolidayTable("-all-", holidays);
	}

	public CompleteHolidayTable getHolidayTable()
	{
		return _table;
	}

	public CurrencySpecificHolidayTable getHolidayTable(Currency currency)
	{
		return getHolidayTable(new Currency[] {currency});
	}

	public CurrencySpecificHolidayTable getHolidayTable(Currency currency0, Currency currency1)
	{
		return getHolidayTable(new Currency[] {currency0, currency1});
	}

	public CurrencySpecificHolidayTable getHolidayTable(Currency[] currencies)
	{
		return new CurrencySpecificHolidayTable(Arrays.toString(currencies), new HashSet<Currency>(Arrays.asList(currencies)), this);
	}

	public void addHolidayTableMgrListener(Listener listener)
	{
	}

	public void removeHolidayTableMgrListener(Listener listener)
	{
	}
}
