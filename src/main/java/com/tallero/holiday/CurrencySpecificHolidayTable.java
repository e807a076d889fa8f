/*
 * Holiday view for a set of currencies that stores no holidays itself. Each query fetches the
 * manager's current complete table, so results follow whatever table the manager holds at that
 * moment. A day counts as a holiday when any currency in the set has one on it.
 */
package com.tallero.holiday;

import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CurrencySpecificHolidayTable
extends AbstractHolidayTable
{
	private final Set<Currency> _currencies;
	private final HolidayTableMgr _holidayTableMgr;

	CurrencySpecificHolidayTable(String name, Set<Currency> currencies, HolidayTableMgr holidayTableMgr)
	{
		super(name);
		if (currencies == null || holidayTableMgr == null) throw new NullPointerException("currencies and holidayTableMgr must be non-null");
		_currencies = currencies;
		_holidayTableMgr = holidayTableMgr;
	}

	public CompleteHolidayTable getCompleteHolidayTable()
	{
		return _holidayTableMgr.getHolidayTable();
	}
	
	public Set<Currency> getCurrencies()
	{
		return _currencies;
	}

	public Set<Day> getHolidays()
	{
		// Builds a sorted union of days; a currency with no holidays in the complete table adds
		// nothing.
		Set<Day> s = new TreeSet<Day>();
		Map<Currency,Map<Day,Holiday>> mapByDayByCurrency = getCompleteHolidayTable().getMapByDayByCurrency();
		for (Currency c : _currencies)
		{
			Map<Day,Holiday> mapByDay = mapByDayByCurrency.get(c);
			if (mapByDay != null) s.addAll(mapByDay.keySet());
		}
		return s;
	}
	
	@Override
	public boolean isHoliday(Day d)
	{
		boolean isHoliday = false;
		Map<Currency,Map<Day,Holiday>> mapByDayByCurrency = getCompleteHolidayTable().getMapByDayByCurrency();
		for (Currency c : _currencies)
		{
			Map<Day,Holiday> mapByDay = mapByDayByCurrency.get(c);
			if ((mapByDay != null) && mapByDay.containsKey(d))
			{
				isHoliday = true;
				// Stops at the first currency that has the day, since one match is enough.
				break;
			}
		}
		return isHoliday;		
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(getName());
		b.append(":");
		for (Day d : new TreeSet<Day>(getHolidays()))
		{
			b.append(' ').append(d);
		}
		return b.toString();
	}
	

}
