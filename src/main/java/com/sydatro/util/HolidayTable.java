/*
 * Lookup of holidays by name, as a set of Day values, or as a membership test given a Day, a long
 * or a Date.
 */
package com.sydatro.util;

import java.util.Date;
import java.util.Set;

public interface HolidayTable
{
    String getName();

    Set<Day> getHolidays();

    boolean isHoliday(Day d);

    boolean isHoliday(long l);

    boolean isHoliday(Date d);
}
