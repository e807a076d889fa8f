/*
 * Indexes a fixed collection of holidays two ways, by day then currency and by currency then day,
 * with both filled once in the constructor and sorted on their outer keys. Lookups for a day and
 * currency go through the day index. A day with no currency given counts as a holiday if any
 * currency has one on it.
 */
package com.tallero.holiday;

import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CompleteHolidayTable
extends AbstractHolidayTable
{
	private final SortedMap<Currency,Map<Day,Holiday>> _mapByDayByCurrency = new TreeMap<Currency,Map<Day,Holiday>>();
	private final SortedMap<Day,Map<Currency,Holiday>> _mapByCurrencyByDay = new TreeMap<Day,Map<Currency,Holiday>>();

	CompleteHolidayTable(String name, Collection<Holiday> holidays)
	{
		super(name);

		for (Holiday h : holidays)
		{
			Map<Currency,Holiday> mapByCurrency = _mapByCurrencyByDay.get(h.getDay());
			if (mapByCurrency == null)
			{
				mapByCurrency = new HashMap<Currency,Holiday>();
				_mapByCurrencyByDay.put(h.getDay(), mapByCurrency);
			}
			// A later holiday for the same day and currency replaces the earlier one in both
			// indexes.
			mapByCurrency.put(h.getCurrency(), h);

			Map<Day,Holiday> mapByDay = _mapByDayByCurrency.get(h.getCurrency());
			if (mapByDay == null)
			{
				mapByDay = new HashMap<Day,Holiday>();
				_mapByDayByCurrency.put(h.getCurrency(), mapByDay);
			}
			mapByDay.put(h.getDay(), h);
		}
	}

	public boolean isHoliday(Day d, Currency c)
	{
		boolean isHoliday;
		Map<Currency,Holiday> mc = _mapByCurrencyByDay.get(d);
		// A day missing from the index gives a null map and so false; a day held only for another
		// currency also gives false.
		isHoliday = (mc != null) && mc.containsKey(c);
		return isHoliday;
	}
	
	public Holiday getHolidayBusinessObject(Day d, Currency c)
	{
		Holiday h = null;
		Map<Currency,Holiday> mc = _mapByCurrencyByDay.get(d);
		if (mc != null) h = mc.get(c);
		return h;
	}

	@Override
	public boolean isHoliday(Day d)
	{
		boolean isHoliday;
		isHoliday = _mapByCurrencyByDay.containsKey(d);
		return isHoliday;		
	}
	
	public Set<Day> getHolidays()
	{
		// The key sets and maps returned by these accessors are the internal ones, so a caller's
		// changes alter this table.
		return _mapByCurrencyByDay.keySet();
	}

	public Set<Currency> getCurrencies()
	{
		return _mapByDayByCurrency.keySet();
	}

	public SortedMap<Currency,Map<Day,Holiday>> getMapByDayByCurrency()
	{
		return _mapByDayByCurrency;
	}

	public SortedMap<Day,Map<Currency,Holiday>> getMapByCurrencyByDay()
	{
		return _mapByCurrencyByDay;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(getName());
		b.append("\n");
		// Prints one line per day in sorted day order, each listing that day's currencies.
		for (Map.Entry<Day,Map<Currency,Holiday>> e : _mapByCurrencyByDay.entrySet())
		{
			b.append(e.getKey());
			for (Currency c : e.getValue().keySet())
			{
				b.append(' ').append(c);
			}
			b.append("\n");
		}
		return b.toString();
	}
}
