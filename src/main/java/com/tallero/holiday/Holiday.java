/*
 * Holiday business object tying one Day to one Currency under a HolidayPK; the holiday tables
 * index holidays by exactly these two values.
 */
package com.tallero.holiday;

import com.sydatro.cbo.BusinessObject;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.text.Format;

public interface Holiday
extends BusinessObject
{
	Holiday clone();

	HolidayPK getPK();
	void setPK(HolidayPK k);
	
	Day getDay();
	void setDay(Day d);
	
	Currency getCurrency();
	void setCurrency(Currency c);
	
	String getSummary();

	String format(Format f);
}
