/*
 * Base holiday table that holds only a name. The millisecond and Date overloads convert to a Day
 * and pass it to the abstract Day check, so subclasses supply just that one method.
 */
package com.tallero.holiday;

import com.sydatro.util.Day;
import com.sydatro.util.HolidayTable;

import java.util.Date;

public abstract class AbstractHolidayTable
implements HolidayTable
{
//	======================================================================
//	Instance variables

	private final String _name;

//	======================================================================
//	Constructors

	public AbstractHolidayTable(String name)
	{
		_name = name;
	}

//	======================================================================
//	HolidayTable implementation methods

	public String getName()
	{
		return _name;
	}

	public abstract boolean isHoliday(Day d);

	public boolean isHoliday(long millis)
	{
		return isHoliday(Day.get(millis));
	}

	public boolean isHoliday(Date d)
	{
		// A null Date throws NullPointerException here.
		return isHoliday(Day.get(d.getTime()));
	}

}
