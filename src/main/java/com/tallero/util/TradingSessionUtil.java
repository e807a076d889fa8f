/*
 * Maps clock instants to FX trade days, and builds value dates for named tenors such as TOD, SPOT,
 * 1W, 3M and IMM1. A trade day rolls at a set local cut-off: New York by default, New Zealand for
 * any NZD pair, or none for the Zulu rule. Weekend results are folded onto Friday or Monday. Value
 * days come from applyForwardDayCount, which counts business days on holiday tables picked by
 * currency, and from applyForwardCalendarAmount, which adds calendar periods to the spot day; the
 * nested tenor classes in TENOR_IMPLS call these two. Most public methods come in two forms: one
 * takes a CurrencyPair and a reference day and works out spot itself, the other takes both
 * currencies plus trade and spot days already computed.
 */
package com.tallero.util;

import com.tallero.ccypair.CurrencyPair;
import com.tallero.holiday.CurrencySpecificHolidayTable;
import com.tallero.holiday.HolidayTableMgr;
import com.tallero.swap.SwapSpec;
import com.sydatro.log.LoggingContext;
import com.sydatro.text.NonReentrantCalendar;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TradingSessionUtil {

    /**
     * The three rule strings accepted by getReferenceDay; any other string there makes it throw.
     */
    public static final String DEFAULT_NY_RULE = "bus: NewYork";
    public static final String KIWI_RULE = "bus: Kiwi";
    public static final String ZULU_RULE = "bus: Zulu";

    /**
     * System property keys for the roll times, read once at class load. The value is an HHmm
     * integer, so 1700 is split into hour 17 and minute 0, and 700 into hour 7 and minute 0.
     */
    public static final String NY_ROLL_TIME = "ny.roll.time";
    public static final String NZ_ROLL_TIME = "nz.roll.time";
    
    public static final String SPOT = "SPOT";
    
    /**
     * TENOR_NAMES holds every tenor key in table order. CANONICAL_TENOR_NAMES is the same set
     * without the aliases TOD, O, TOM, T, SW, 12M and 24M; getTenor uses it by default so a
     * reverse lookup answers with one preferred name per date.
     */
    public static final Set<String> TENOR_NAMES;
    public static final Set<String> CANONICAL_TENOR_NAMES;
    
    /**
     * Maps each tenor name to its implementation. Insertion order matters because getTenor returns
     * the first name that matches, so where two tenors give the same date the earlier entry wins.
     */
    static final Map<String,AbstractTenor> TENOR_IMPLS = new LinkedHashMap<String,AbstractTenor>(40);
    
    /**
     * Shared tenor contract with two lookups. The pair form gets only a reference day and works
     * out spot itself, while the currency form takes trade and spot days that the caller has
     * already computed.
     */
    private static abstract class AbstractTenor {
        protected AbstractTenor() {}
        
        /**
         * Reverse test used by getTenor: a tenor matches when its computed value day is non-null
         * and equal to the given day.
         */
        public boolean isTenorValueDay(CurrencyPair pair, Day refDay, Day day, HolidayTableMgr holidayTableMgr) {
            final Day valueDay = getValueDay(pair, refDay, holidayTableMgr);
            return valueDay != null && valueDay.equals(day);
        }
        public boolean isTenorValueDay(Currency baseCurrency, Currency counterCurrency, Day tradeDay, Day spotDay, Day day, HolidayTableMgr holidayTableMgr) {
            final Day valueDay = getValueDay(baseCurrency, counterCurrency, tradeDay, spotDay, holidayTableMgr);
            return valueDay != null && valueDay.equals(day);
        }
        
        public abstract Day getValueDay(CurrencyPair pair, Day refDay, HolidayTableMgr holidayTableMgr);
        public abstract Day getValueDay(Currency baseCurrency, Currency counterCurrency, Day tradeDay, Day spotDay, HolidayTableMgr holidayTableMgr);
    }

    /**
     * SPOT tenor. The pair form counts the pair's own days-to-spot forward from the reference day;
     * the currency form returns the spot day it was given.
     */
    private static class TenorSpot extends AbstractTenor {
        TenorSpot() {}
        
        @Override
        public Day getValueDay(CurrencyPair pair, Day refDay, HolidayTableMgr holidayTableMgr) {
            return getSpotDay(pair, refDay, holidayTableMgr);
        }
        @Override
        public Day getValueDay(Currency baseCurrency, Currency counterCurrency, Day tradeDay, Day spotDay, HolidayTableMgr holidayTableMgr) {
            return spotDay;
        }
    }
    
    /**
     * Fixed business-day offset from the trade day (T+0 to T+5 and their aliases). The spot day
     * plays no part, so the pair form passes null for it.
     */
    private static class TenorFromToday extends AbstractTenor {
        final int _dayCount;
        
        TenorFromToday(final int dayCount) {
            _dayCount = dayCount;
        }
        
        @Override
        public Day getValueDay(CurrencyPair pair, Day refDay, HolidayTableMgr holidayTableMgr) {
            return getValueDay(pair.getBaseCurrency(), pair.getCounterCurrency(), refDay, null, holidayTableMgr);
        }
        @Override
        public Day getValueDay(Currency baseCurrency, Currency counterCurrency, Day tradeDay, Day spotDay, HolidayTableMgr holidayTableMgr) {
            // The trade day is normalised first, so the offset counts from the first day open on
            // the pair's tables rather than from a weekend or holiday reference day.
            final Day today = getToday(baseCurrency, counterCurrency, tradeDay, holidayTableMgr);
            return applyForwardDayCount(baseCurrency, counterCurrency, _dayCount, today, holidayTableMgr);
        }
    }
    
    /**
     * Calendar-period tenors (SN, weeks, months and years). The Calendar field is added to the
     * spot day, not to the trade day, and applyForwardCalendarAmount rolls the result onto a
     * business day.
     */
    private static class TenorCalendarField extends AbstractTenor {
        private final int _calendarField;
        private final int _calendarAmount;
        
        TenorCalendarField(final int calendarField, final int calendarAmount) {
            _calendarField = calendarField;
            _calendarAmount = calendarAmount;
        }
        
        @Override
        public Day getValueDay(CurrencyPair pair, Day refDay, HolidayTableMgr holidayTableMgr) {
            Day spotDay = getSpotDay(pair, refDay, holidayTableMgr);
            return getValueDay(pair.getBaseCurrency(), pair.getCounterCurrency(), refDay, spotDay, holidayTableMgr);
        }
        @Override
        public Day getValueDay(Currency baseCurrency, Currency counterCurrency, Day tradeDay, Day spotDay, HolidayTableMgr holidayTableMgr) {
            return applyForwardCalendarAmount(baseCurrency, counterCurrency, spotDay, _calendarField, _calendarAmount, holidayTableMgr);
        }
    }
    
    /**
     * IMM-style tenors start at T+1 from the trade day, then apply
     * Day.getNextMonthFuturesValueDay, with 3 as its first argument, _position times, so IMM2
     * applies that step twice.
     */
    private static class TenorFutures extends AbstractTenor {
        private final int _position;
        
        TenorFutures(final int position) {
            _position = position;
        }
        
        @Override
        public Day getValueDay(CurrencyPair pair, Day refDay, HolidayTableMgr holidayTableMgr) {
            Day spotDay = getSpotDay(pair, refDay, holidayTableMgr);
            return getValueDay(pair.getBaseCurrency(), pair.getCounterCurrency(), refDay, spotDay, holidayTableMgr);
        }
        @Override
        public Day getValueDay(Currency baseCurrency, Currency counterCurrency, Day tradeDay, Day spotDay, HolidayTableMgr holidayTableMgr) {
            Day futuresDay = applyForwardDayCount(baseCurrency, counterCurrency, 1, tradeDay, holidayTableMgr);
            // Each pass feeds in the previous result, so later positions build on earlier ones
            // rather than each being worked out from the start.
            for (int i = 0; i < _position; ++i) {
                futuresDay = Day.getNextMonthFuturesValueDay(3, futuresDay);
            }
            return futuresDay;
        }
    }
    
    static {
        // Several names share an offset: T+0, TOD and O all mean zero business days. Each name
        // gets its own instance, and only the order of these puts matters for reverse lookups.
        TENOR_IMPLS.put("T+0",    new TenorFromToday(0)); 
        TENOR_IMPLS.put("TOD",    new TenorFromToday(0));
        TENOR_IMPLS.put("O",      new TenorFromToday(0));
        TENOR_IMPLS.put("T+1",    new TenorFromToday(1));
        TENOR_IMPLS.put("TOM",    new TenorFromToday(1));
        TENOR_IMPLS.put("T",      new TenorFromToday(1));
        TENOR_IMPLS.put(SPOT,     new TenorSpot());
        // SN is spot plus one calendar day, then rolled forward to a business day on the pair's
        // holiday table.
        TENOR_IMPLS.put("SN",     new TenorCalendarField(Calendar.DATE, 1));
        TENOR_IMPLS.put("T+2",    new TenorFromToday(2));
        TENOR_IMPLS.put("T+3",    new TenorFromToday(3));
        TENOR_IMPLS.put("T+4",    new TenorFromToday(4));
        TENOR_IMPLS.put("T+5",    new TenorFromToday(5));
        TENOR_IMPLS.put("IMM1",   new TenorFutures(1));
        TENOR_IMPLS.put("IMM2",   new TenorFutures(2));
        TENOR_IMPLS.put("IMM3",   new TenorFutures(3));
        TENOR_IMPLS.put("IMM4",   new TenorFutures(4));
        // Calendar.add on WEEK_OF_MONTH moves by whole weeks, so SW and 1W both mean spot plus
        // seven days.
        TENOR_IMPLS.put("SW",     new TenorCalendarField(Calendar.WEEK_OF_MONTH, 1));
        TENOR_IMPLS.put("1W",     new TenorCalendarField(Calendar.WEEK_OF_MONTH, 1));
        TENOR_IMPLS.put("2W",     new TenorCalendarField(Calendar.WEEK_OF_MONTH, 2));
        TENOR_IMPLS.put("3W",     new TenorCalendarField(Calendar.WEEK_OF_MONTH, 3));
        TENOR_IMPLS.put("1M",     new TenorCalendarField(Calendar.MONTH, 1));
        TENOR_IMPLS.put("2M",     new TenorCalendarField(Calendar.MONTH, 2));
        TENOR_IMPLS.put("3M",     new TenorCalendarField(Calendar.MONTH, 3));
        TENOR_IMPLS.put("4M",     new TenorCalendarField(Calendar.MONTH, 4));
        TENOR_IMPLS.put("5M",     new TenorCalendarField(Calendar.MONTH, 5));
        TENOR_IMPLS.put("6M",     new TenorCalendarField(Calendar.MONTH, 6));
        TENOR_IMPLS.put("7M",     new TenorCalendarField(Calendar.MONTH, 7));
        TENOR_IMPLS.put("8M",     new TenorCalendarField(Calendar.MONTH, 8));
        TENOR_IMPLS.put("9M",     new TenorCalendarField(Calendar.MONTH, 9));
        TENOR_IMPLS.put("10M",    new TenorCalendarField(Calendar.MONTH, 10));
        TENOR_IMPLS.put("11M",    new TenorCalendarField(Calendar.MONTH, 11));
        TENOR_IMPLS.put("12M",    new TenorCalendarField(Calendar.MONTH, 12));
        // 1Y gives the same date as 12M, and 2Y the same as 24M; the canonical set keeps the Y
        // forms.
        TENOR_IMPLS.put("1Y",     new TenorCalendarField(Calendar.YEAR, 1));
        TENOR_IMPLS.put("15M",    new TenorCalendarField(Calendar.MONTH, 15));
        TENOR_IMPLS.put("18M",    new TenorCalendarField(Calendar.MONTH, 18));
        TENOR_IMPLS.put("21M",    new TenorCalendarField(Calendar.MONTH, 21));
        TENOR_IMPLS.put("24M",    new TenorCalendarField(Calendar.MONTH, 24));
        TENOR_IMPLS.put("2Y",     new TenorCalendarField(Calendar.YEAR, 2));
        
        // The key set is copied into a new set before wrapping, so a later change to TENOR_IMPLS
        // does not show through TENOR_NAMES.
        TENOR_NAMES  = Collections.unmodifiableSet(new LinkedHashSet<String>(TENOR_IMPLS.keySet()));
        
        // Removing 12M matters because it sits before 1Y in table order; with 12M gone, getTenor
        // reports 1Y for a one-year date. In the same way T+0 and T+1 win over TOD, O, TOM and T,
        // and 1W wins over SW.
        final Set<String> s = new LinkedHashSet<String>(TENOR_IMPLS.keySet());
        s.remove("TOD");
        s.remove("O");
        s.remove("TOM");
        s.remove("T");
        s.remove("SW");
        s.remove("12M");
        s.remove("24M");
        CANONICAL_TENOR_NAMES = Collections.unmodifiableSet(s);
    }
    
    
    /**
     * Cached at class load, after the tenor table is built. The reference-day and roll-time
     * methods read these fields, so changing the system property later does not affect them.
     */
    private static final int nyRollTime = getNYRollTime();
    private static final int nzRollTime = getNZRollTime();
    
    /**
     * Reads the property on every call and logs a warning whenever the text differs from 1700,
     * even if it then fails to parse. Any exception, including a parse failure, falls back to
     * 1700.
     */
    public static int getNYRollTime() {
        try {
            String str = System.getProperty(NY_ROLL_TIME, "1700");
            if (!"1700".equals(str)) {
                LoggingContext.Factory.create(TradingSessionUtil.class).warn("<clinit>: using non-standard " + NY_ROLL_TIME + "=" + str);
            }
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 1700;
        }
    }

    /**
     * New Zealand counterpart of getNYRollTime, with a default of 700; only its cached result in
     * nzRollTime is used, by getNZReferenceDay.
     */
    private static int getNZRollTime() {
        try {
            String str = System.getProperty(NZ_ROLL_TIME, "700");
            if (!"700".equals(str)) {
                LoggingContext.Factory.create(TradingSessionUtil.class).warn("<clinit>: using non-standard " + NZ_ROLL_TIME + "=" + str);
            }
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 700;
        }
    }
    
    private TradingSessionUtil() {
        
    }
    
    /**
     * New York trade day for an instant. At or after the roll time the instant belongs to the next
     * date; a Saturday result is then pulled back to Friday and a Sunday result pushed to Monday.
     * With the 1700 roll, Thursday 17:00 to Saturday 16:59 New York time all map to Friday, and
     * Saturday 17:00 onwards maps to Monday.
     */
    private static Day getNYReferenceDay(long refTime) {
    	int rollHour = nyRollTime / 100;
    	int rollMinute = nyRollTime % 100;
    	final Calendar cal = NonReentrantCalendar.getInstanceForLocalUseOnly(Day.TZ_NEWYORK, Locale.US);
    	cal.setTimeInMillis(refTime);

    	// The quick way to see if now is before or after the 'NY' roll is to compare hours and minutes.
    	int refHour = cal.get(Calendar.HOUR_OF_DAY);
    	// Parks the time at midday before any days are added or the Day is built, keeping the
    	// instant away from local midnight. The hour is read first because this call overwrites
    	// it, while MINUTE is left untouched for the test below.
    	cal.set(Calendar.HOUR_OF_DAY, 12);
    	if ((refHour > rollHour) || (refHour == rollHour && cal.get(Calendar.MINUTE) >= rollMinute)) {
    		cal.add(Calendar.DATE, 1);
    	}
    	
    	switch (cal.get(Calendar.DAY_OF_WEEK)) {
    	case Calendar.SATURDAY:
    		cal.add(Calendar.DATE, -1);
    		break;
    	case Calendar.SUNDAY:
    		cal.add(Calendar.DATE, 1);
    		break;
    	}
    	
    	return Day.get(cal.getTime().getTime());
    }
    
    /**
     * The New Zealand rule runs the other way: before the roll time the instant still belongs to
     * the previous local date. With the default, 06:59 on a Tuesday maps to Monday and 07:00 to
     * Tuesday; weekends are then folded as in the New York case.
     */
    private static Day getNZReferenceDay(long refTime) {
    	int rollHour = nzRollTime / 100;
    	int rollMinute = nzRollTime % 100;
    	final Calendar cal = NonReentrantCalendar.getInstanceForLocalUseOnly(TimeZone.getTimeZone("NZ"), Locale.US);
    	cal.setTimeInMillis(refTime);

    	// The quick way to see if now is before or after the 'NZ' roll is to compare hours and minutes.
    	int refHour = cal.get(Calendar.HOUR_OF_DAY);
    	// A mid-afternoon anchor hour, set for the same reason as noon in the New York version.
    	cal.set(Calendar.HOUR_OF_DAY, 16);
    	if ((refHour < rollHour) || (refHour == rollHour && cal.get(Calendar.MINUTE) < rollMinute)) {
    		cal.add(Calendar.DATE, -1);
    	}
    	
    	switch (cal.get(Calendar.DAY_OF_WEEK)) {
    	case Calendar.SATURDAY:
    		cal.add(Calendar.DATE, -1);
    		break;
    	case Calendar.SUNDAY:
    		cal.add(Calendar.DATE, 1);
    		break;
    	}
    	
    	return Day.get(cal.getTime().getTime());
    }
    
    /**
     * The Zulu rule has no roll: it keeps the date of the canonical calendar and applies only the
     * weekend fold.
     */
    private static Day getZuluReferenceDay(long refTime) {
        final Calendar cal = NonReentrantCalendar.getCanonicalInstanceForLocalUseOnly();
        cal.setTimeInMillis(refTime);
        
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
                cal.add(Calendar.DATE, -1);
                break;
            case Calendar.SUNDAY:
                cal.add(Calendar.DATE, 1);
                break;
        }
        
        return Day.get(cal.getTime().getTime());
    }
    
    /**
     * The trade day always follows the New York rule, whatever the currencies.
     */
    public static Day getTradeDay(long refTime) {
        return getNYReferenceDay(refTime);
    }

    /**
     * Retrieve the trading date for these values.
     * This method will return a day based roughly on a 24 hour local period,
     * depending upon the given trading session rule (New York, New Zealand or Zulu).
     *
     * @param tradingSessionRule The trading session rule.
     * @param refTime The reference time.
     * 
     * @return The reference day for rounding.
     */
    public static Day getReferenceDay(final String tradingSessionRule, final long refTime) {
        // Rule strings are matched exactly; null or any other text reaches the
        // IllegalArgumentException.
        if (DEFAULT_NY_RULE.equals(tradingSessionRule)) {
            return getNYReferenceDay(refTime);
        } else if (KIWI_RULE.equals(tradingSessionRule)) {
            return getNZReferenceDay(refTime);
        } else if (ZULU_RULE.equals(tradingSessionRule)) {
            return getZuluReferenceDay(refTime);
        }
        throw new IllegalArgumentException("invalid trading session rule: '" + tradingSessionRule + "'");
    }
    
    /**
     * NZD on either side selects the Kiwi rule and anything else New York; the Zulu rule is only
     * reachable through the string form.
     */
    public static Day getReferenceDay(final Currency ccy1, final Currency ccy2, final long refTime) {
        return getReferenceDay(getTradingSessionRule(ccy1, ccy2), refTime);
    }
    
    public static String getTradingSessionRule(final Currency ccy1, final Currency ccy2) {
        final Currency NZD = Currency.get("NZD");
        return NZD.equals(ccy1) || NZD.equals(ccy2) ? KIWI_RULE : DEFAULT_NY_RULE;
    }
    
    /**
     * Noon UTC of the trade day containing the given time.
     */
    public static long getTradingSessionTime(final long refTime) {
        // Uses the New York rule whatever the currency, so an instant after 17:00 New York time on
        // a Thursday yields noon UTC of Friday.
        final Day tradeDay = TradingSessionUtil.getTradeDay(refTime);
        return tradeDay.getTimeNoonUTC();
    }
    
    /**
     * Next New York roll that ends a trade day. An instant exactly at the roll counts as after it,
     * so it returns the following roll. The rules agree with getNYReferenceDay: Thursday after the
     * roll jumps to Saturday's roll, because the Friday trade day runs until then. Friday always
     * goes to Saturday's roll. Saturday goes to Saturday's roll before the roll time and to
     * Monday's after it, and Sunday goes to Monday's.
     */
    public static long getNextRollTime(final long refTime) {
    	int rollHour = nyRollTime / 100;
    	int rollMinute = nyRollTime % 100;
    	final Calendar cal = NonReentrantCalendar.getInstanceForLocalUseOnly(Day.TZ_NEWYORK, Locale.US);
    	cal.setTimeInMillis(refTime);

    	// The quick way to see if now is before or after the 'NY' roll is to compare hours and minutes.
    	boolean isAfterRoll = cal.get(Calendar.HOUR_OF_DAY) > rollHour ||
    	                      (cal.get(Calendar.HOUR_OF_DAY) == rollHour && cal.get(Calendar.MINUTE) >= rollMinute);

        // Snaps the time to the roll on the reference date; the weekday switch below then only
        // chooses how many days to add.
        cal.set(Calendar.HOUR_OF_DAY, rollHour);
        cal.set(Calendar.MINUTE, rollMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.THURSDAY:
                cal.add(Calendar.DATE, isAfterRoll ? 2 : 0);
                break;

            case Calendar.FRIDAY:
                cal.add(Calendar.DATE, 1);
                break;

            case Calendar.SATURDAY:
                cal.add(Calendar.DATE, isAfterRoll ? 2 : 0);
                break;

            case Calendar.SUNDAY:
                cal.add(Calendar.DATE, 1);
                break;
                
            default:
                cal.add(Calendar.DATE, isAfterRoll ? 1 : 0);
                break;
        }
        
        return cal.getTime().getTime(); 
    }
    
    /**
     * Mirror of getNextRollTime: the latest roll at or before refTime that starts a trade day.
     * Monday before the roll goes back to Saturday's roll, and Friday always to Thursday's.
     * Saturday goes to Thursday's roll before the roll time and to its own after it, and Sunday
     * goes to Saturday's. Other days use today's roll once it has passed, otherwise yesterday's.
     */
    public static long getPreviousRollTime(final long refTime) {
    	int rollHour = nyRollTime / 100;
    	int rollMinute = nyRollTime % 100;

    	final Calendar cal = NonReentrantCalendar.getInstanceForLocalUseOnly(Day.TZ_NEWYORK, Locale.US);
    	cal.setTimeInMillis(refTime);

    	// The quick way to see if now is before or after the 'NY' roll is to compare hours and minutes.
    	boolean isAfterRoll = cal.get(Calendar.HOUR_OF_DAY) > rollHour ||
    	                      (cal.get(Calendar.HOUR_OF_DAY) == rollHour && cal.get(Calendar.MINUTE) >= rollMinute);

    	cal.set(Calendar.HOUR_OF_DAY, rollHour);
    	cal.set(Calendar.MINUTE, rollMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);

        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                cal.add(Calendar.DATE, isAfterRoll ? 0 : -2);
                break;

            case Calendar.FRIDAY:
                cal.add(Calendar.DATE, -1);
                break;

            case Calendar.SATURDAY:
                cal.add(Calendar.DATE, isAfterRoll ? 0 : -2);
                break;
                
            case Calendar.SUNDAY:
                cal.add(Calendar.DATE, -1);
                break;

            default:
                cal.add(Calendar.DATE, isAfterRoll ? 0 : -1);
                break;
        }

    	return cal.getTime().getTime();
    }
    
    /**
     * The end is the next New York roll after whatever instant day.getTime() returns, capped at
     * Day.MAX_TIME.
     */
    public static long getEndOfTradeDay(final Day day) {
        return Math.min(Day.MAX_TIME, getNextRollTime(day.getTime()));
    }
    
    /**
     * The start is the latest New York roll at or before day.getTime(), floored at Day.MIN_TIME.
     */
    public static long getStartOfTradeDay(final Day day) {
        return Math.max(Day.MIN_TIME, getPreviousRollTime(day.getTime()));
    }
    
    /**
     * With a zero count the counting loops are skipped. The result is the first day that passes
     * Day's own business test and is then open on the pair's table, with USD added for non-USD
     * crosses.
     */
    public static Day getToday(final Currency baseCurrency, final Currency counterCurrency, Day refDay, HolidayTableMgr holidayTableMgr) {
    	return applyForwardDayCount(baseCurrency, counterCurrency, 0, refDay, holidayTableMgr);
    }
    
    /**
     * Spot is the pair's days-to-spot, counted forward from the reference day.
     */
    public static Day getSpotDay(final CurrencyPair pair, Day refDay, HolidayTableMgr holidayTableMgr) {
        return applyForwardDayCount(pair.getBaseCurrency(), pair.getCounterCurrency(), pair.getDaysToSpot(), refDay, holidayTableMgr);
    }
    
    
    /**
     * Get a date for a given tenor from the reference date.
     * 
     * @param pair The Currency Pair.
     * @param tenorName The tenor requested
     * @param refDay The reference date which refers to today.
     * 
     * @return null if the tenor was not found.
     */
    public static Day getValueDay(final CurrencyPair pair, final String tenorName, final Day refDay, HolidayTableMgr holidayTableMgr) {
        // An unknown or null name finds no map entry, so the method returns null instead of
        // throwing.
        final AbstractTenor impl = TENOR_IMPLS.get(tenorName);
        return impl == null ? null : impl.getValueDay(pair, refDay, holidayTableMgr);
    }
    
    public static Day getValueDay(final Currency baseCurrency, final Currency counterCurrency, final String tenorName, final Day tradeDay, final Day spotDay, HolidayTableMgr holidayTableMgr) {
        final AbstractTenor impl = TENOR_IMPLS.get(tenorName);
        return impl == null ? null : impl.getValueDay(baseCurrency, counterCurrency, tradeDay, spotDay, holidayTableMgr);
    }
    
    /**
     * Resolve a swap tenor into near and far days.
     * 
     * @param pair the Currency Pair.
     * @param swapTenor A single tenor or date (paired with spot), or two separated by '/'.
     * @param today The day defined as what would be trade day.
     *
     * @return The swap near and far days, or null if the tenor cannot be resolved
     *         or does not give two ascending, distinct days.
     */
    public static SwapSpec resolvePair(final CurrencyPair pair, final String swapTenor, final Day today, HolidayTableMgr holidayTableMgr) {
        // A single tenor is paired with spot and the two days are put in date order, so TOD gives
        // (TOD, spot) and 1M gives (spot, 1M). A tenor that lands on spot itself, such as SPOT,
        // gives null. swapTenor must be non-null.
        final int slash = swapTenor.indexOf('/');
        if (slash < 0) {
            final Day spotDay = getSpotDay(pair, today, holidayTableMgr);
            
            final Day dd = resolveSingle(swapTenor, pair, today, holidayTableMgr);
            
            return dd == null || dd.equals(spotDay) ? null :
                   dd.compareTo(spotDay) > 0        ? new SwapSpec(spotDay, dd) :
                                                      new SwapSpec(dd, spotDay);
        }
        
        // Only the first '/' splits the text. Anything after it, including further slashes, goes
        // to the far leg, which resolves only if it is a known tenor or a date Day.get accepts.
        final Day near = resolveSingle(swapTenor.substring(0, slash), pair, today, holidayTableMgr);
        final Day far = resolveSingle(swapTenor.substring(slash + 1), pair, today, holidayTableMgr);
        
        // The two-leg form keeps the caller's order: near must fall strictly before far, so
        // '1M/1W' or 'SPOT/SPOT' give null rather than being swapped.
        return near == null || far == null || near.compareTo(far) >= 0 ? null : new SwapSpec(near, far);
    }
    
    public static SwapSpec resolvePair(final Currency baseCurrency, final Currency counterCurrency, final String swapTenor, final Day tradeDay, final Day spotDay, HolidayTableMgr holidayTableMgr) {
        final int slash = swapTenor.indexOf('/');
        if (slash < 0) {
            // Same rules as the pair form, except that spot is the caller's spotDay; without a
            // '/', the resolved day is compared against it directly.
            final Day dd = resolveSingle(swapTenor, baseCurrency, counterCurrency, tradeDay, spotDay, holidayTableMgr);
            
            return dd == null || dd.equals(spotDay) ? null :
                   dd.compareTo(spotDay) > 0        ? new SwapSpec(spotDay, dd) :
                                                      new SwapSpec(dd, spotDay);
        }
        
        final Day near = resolveSingle(swapTenor.substring(0, slash), baseCurrency, counterCurrency, tradeDay, spotDay, holidayTableMgr);
        final Day far = resolveSingle(swapTenor.substring(slash + 1), baseCurrency, counterCurrency, tradeDay, spotDay, holidayTableMgr);
        
        return near == null || far == null || near.compareTo(far) >= 0 ? null : new SwapSpec(near, far);
    }
    
    // Resolve a tenor into a full date.
    public static Day resolveSingle(final String tenor, final CurrencyPair pair, final Day today, HolidayTableMgr holidayTableMgr) {
        // Named tenors take priority over date parsing. Any other text is passed to Day.get, and
        // any exception it throws is swallowed, giving null.
        final AbstractTenor impl = TENOR_IMPLS.get(tenor);
        if (impl != null) {
            return impl.getValueDay(pair, today, holidayTableMgr);
        } else {
            try {
                return Day.get(tenor);
            } catch (Exception e) {
                /* Fall through otherwise. */
            }
            
            return null;
        }
    }
    
    public static Day resolveSingle(final String tenor, final Currency baseCurrency, final Currency counterCurrency, final Day tradeDay, final Day spotDay, HolidayTableMgr holidayTableMgr) {
        // Same lookup as the pair form, but tenors receive the caller's trade and spot days
        // instead of deriving spot.
        final AbstractTenor impl = TENOR_IMPLS.get(tenor);
        if (impl != null) {
            return impl.getValueDay(baseCurrency, counterCurrency, tradeDay, spotDay, holidayTableMgr);
        } else {
            try {
                return Day.get(tenor);
            } catch (Exception e) {
                /* Fall through otherwise. */
            }
            
            return null;
        }
    }
    
    /**
     * Null when the swap tenor does not resolve; otherwise the earlier leg, which for a single
     * tenor is whichever of spot and that tenor comes first.
     */
    public static Day getNearDay(final CurrencyPair pair, final String swapTenor, final Day today, HolidayTableMgr holidayTableMgr) {
        final SwapSpec swapSpec = resolvePair(pair, swapTenor, today, holidayTableMgr);
        return swapSpec == null ? null : swapSpec.getSwapNearDay();
    }
    
    public static Day getNearDay(final Currency baseCurrency, final Currency counterCurrency, final String swapTenor, final Day tradeDay, final Day spotDay, HolidayTableMgr holidayTableMgr) {
        final SwapSpec swapSpec = resolvePair(baseCurrency, counterCurrency, swapTenor, tradeDay, spotDay, holidayTableMgr);
        return swapSpec == null ? null : swapSpec.getSwapNearDay();
    }
    
    /**
     * Null when the swap tenor does not resolve; otherwise the later leg.
     */
    public static Day getFarDay(final CurrencyPair pair, final String swapTenor, final Day today, HolidayTableMgr holidayTableMgr) {
        final SwapSpec swapSpec = resolvePair(pair, swapTenor, today, holidayTableMgr);
        return swapSpec == null ? null : swapSpec.getSwapFarDay();
    }
    
    public static Day getFarDay(final Currency baseCurrency, final Currency counterCurrency, final String swapTenor, final Day tradeDay, final Day spotDay, HolidayTableMgr holidayTableMgr) {
        final SwapSpec swapSpec = resolvePair(baseCurrency, counterCurrency, swapTenor, tradeDay, spotDay, holidayTableMgr);
        return swapSpec == null ? null : swapSpec.getSwapFarDay();
    }
    
    /**
     * Counts dayCount business days forward from leadDay. All steps but the last use one table
     * chosen from the pair; the last step is one calendar day followed by a roll onto a day open
     * on both currencies, plus USD for crosses.
     */
    public static Day applyForwardDayCount(final Currency baseCurrency, final Currency counterCurrency, int dayCount, final Day leadDay, HolidayTableMgr holidayTableMgr) {
        if (baseCurrency == null || counterCurrency == null || baseCurrency.equals(counterCurrency)) {
            throw new IllegalArgumentException("Currencies must be non-null and distinct");
        }
        
        // A zero count is allowed and only normalises leadDay.
        if (dayCount < 0) {
            throw new IllegalArgumentException("Day count cannot be negative");
        }
        
        final Currency USD = Currency.get("USD");
        CurrencySpecificHolidayTable curHolidayTable;
        Day spotDay = leadDay;
        
        // Uses Day's own business test with no holiday table, before any currency table is
        // consulted.
        while (!spotDay.isBusinessDay()) {
            spotDay = spotDay.add(1);
        }
        
        // Only counts of two or more have intermediate steps; the final step below handles every
        // count.
        if (dayCount > 1) {
        	final Currency CAD = Currency.get("CAD");
            final Currency JPY = Currency.get("JPY");
            final Currency MXN = Currency.get("MXN");
            final CurrencySpecificHolidayTable jpyHolidayTable;
            int jpyDayCount = 0;
            
            // With MXN on either side, counting uses the table of the other currency. For CAD
            // against JPY it uses the JPY table.
            if (baseCurrency.equals(MXN) || (baseCurrency.equals(CAD) && counterCurrency.equals(JPY))) {
                curHolidayTable = holidayTableMgr.getHolidayTable(counterCurrency);
            } else if (counterCurrency.equals(MXN) || (counterCurrency.equals(CAD) && baseCurrency.equals(JPY))) {
                curHolidayTable = holidayTableMgr.getHolidayTable(baseCurrency);
            } else if (baseCurrency.equals(USD)) {
                curHolidayTable = holidayTableMgr.getHolidayTable(counterCurrency);
            } else if (counterCurrency.equals(USD)) {
                curHolidayTable = holidayTableMgr.getHolidayTable(baseCurrency);
            } else  if (baseCurrency.equals(JPY)) {
                curHolidayTable = holidayTableMgr.getHolidayTable(counterCurrency);
                jpyDayCount = dayCount;
            } else if (counterCurrency.equals(JPY)) {
                curHolidayTable = holidayTableMgr.getHolidayTable(baseCurrency);
                jpyDayCount = dayCount;
            } else {
                // Other crosses count on a table built from both currencies.
                curHolidayTable = holidayTableMgr.getHolidayTable(baseCurrency, counterCurrency);
            }
            
            if (jpyDayCount == 0) {
                // Counts down only to 1, so dayCount leaves this block as 1 and the final step
                // still adds one day. E.g. a count of 3 from a Monday, with no holidays that week,
                // reaches Wednesday here and Thursday below.
                while (dayCount > 1) {
                    spotDay = spotDay.add(1);
                    if (spotDay.isBusinessDay(curHolidayTable)) {
                        --dayCount;
                    }
                }
            } else {
                // Both counts start from the same day over different tables and the later date
                // wins, so a JPY holiday can delay the date even though the other currency's table
                // ignores it.
                jpyHolidayTable = holidayTableMgr.getHolidayTable(JPY);
                
                Day tradeJPYDay = spotDay;
                while (dayCount > 1) {
                    spotDay = spotDay.add(1);
                    if (spotDay.isBusinessDay(curHolidayTable)) {
                        --dayCount;
                    }
                }
                
                while (jpyDayCount > 1) {
                    tradeJPYDay = tradeJPYDay.add(1);
                    if (tradeJPYDay.isBusinessDay(jpyHolidayTable)) {
                        --jpyDayCount;
                    }
                }
                
                spotDay = spotDay.max(tradeJPYDay);
            }
        }
        
        // Table for the final step: the pair's combined table, with USD added for crosses so the
        // value day is also a USD business day.
        if (baseCurrency.equals(USD) || counterCurrency.equals(USD)) {
            curHolidayTable = holidayTableMgr.getHolidayTable(baseCurrency, counterCurrency);
        } else {
            curHolidayTable = holidayTableMgr.getHolidayTable(new Currency[] {baseCurrency, counterCurrency, USD});
        }
        
        // A zero count stays on the normalised day. Any positive count, now reduced to 1, moves
        // one calendar day and then rolls forward until the combined table accepts the day.
        if (dayCount > 0) {
            spotDay = spotDay.add(1);
        }
        while (!spotDay.isBusinessDay(curHolidayTable)) {
            spotDay = spotDay.add(1);
        }
        
        return spotDay;
    }
    
    /**
     * Adds amount of calendarField to spotDay in UTC, then rolls onto a business day on the pair's
     * table. Calendar.add clamps the day of month, so 1M from the last day of January lands on the
     * last day of February.
     */
    public static Day applyForwardCalendarAmount(final Currency baseCurrency, final Currency counterCurrency, final Day spotDay, final int calendarField, final int amount, HolidayTableMgr holidayTableMgr) {
        if (baseCurrency == null || counterCurrency == null || baseCurrency.equals(counterCurrency)) {
            throw new IllegalArgumentException("Currencies must be non-null and distinct");
        }
        
        Calendar cal = Calendar.getInstance(Day.TZ_UTC, Locale.US);
        cal.setTimeInMillis(spotDay.getTime());
        cal.add(calendarField, amount);
        
        int direction = 1;
        
        // The end-of-month rule applies only to MONTH and YEAR periods. If spot is the last spot
        // day of its month, the date moves to the last calendar day of the target month; the set
        // call uses day 0 of the next month, which a lenient Calendar reads that way even for
        // December.
        if ((calendarField == Calendar.MONTH || calendarField == Calendar.YEAR) && isLastSpotDayOfMonth(baseCurrency, counterCurrency, spotDay, holidayTableMgr)) {
            // Move to the last day of the target month and search backwards.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, 0);
            // From a month-end date the search runs backwards, so the result stays inside the
            // target month.
            direction = -1;
        }
        
        // No USD table is added here, unlike the final step of applyForwardDayCount.
        final CurrencySpecificHolidayTable curHolidayTable = holidayTableMgr.getHolidayTable(baseCurrency, counterCurrency);
        Day d = Day.get(cal.getTimeInMillis());
        while (!d.isBusinessDay(curHolidayTable)) {
            d = d.add(direction);
        }
        
        return d;
    }
    
    /**
     * Reverse lookup from a value day to a tenor name. tenorNames limits and orders the
     * candidates, and null means CANONICAL_TENOR_NAMES. Names missing from TENOR_IMPLS are
     * skipped, and the method returns null when nothing matches.
     */
    public static String getTenor(final CurrencyPair pair, final Day day, Day refDay, final Collection<String> tenorNames, HolidayTableMgr holidayTableMgr) {

        final Collection<String> texpr = tenorNames == null ? CANONICAL_TENOR_NAMES : tenorNames;
        
        // SPOT is checked before the loop, so it wins over any other name on the same day,
        // wherever SPOT sits in the supplied collection.
        if (texpr.contains(SPOT) && getSpotDay(pair, refDay, holidayTableMgr).equals(day)) {
            return SPOT;
        }
        
        for (final String tenorName : texpr) {
            final AbstractTenor impl = TENOR_IMPLS.get(tenorName);
            // Each candidate recomputes its value day from refDay, so the iteration order of texpr
            // decides which of several matching names is returned.
            if (impl != null && impl.isTenorValueDay(pair, refDay, day, holidayTableMgr)) {
                return tenorName;
            }
        }
        
        return null;
    }
    
    public static String getTenor(final Currency baseCurrency, final Currency counterCurrency, final Day valueDay, final Day tradeDay, final Day spotDay, final Collection<String> tenorNames, HolidayTableMgr holidayTableMgr) {

        final Collection<String> texpr = tenorNames == null ? CANONICAL_TENOR_NAMES : tenorNames;
        
        // Spot here is the caller's spotDay; a null valueDay never matches SPOT or any tenor,
        // giving null.
        if (texpr.contains(SPOT) && spotDay.equals(valueDay)) {
            return SPOT;
        }
        
        for (final String tenorName : texpr) {
            final AbstractTenor impl = TENOR_IMPLS.get(tenorName);
            if (impl != null && impl.isTenorValueDay(baseCurrency, counterCurrency, tradeDay, spotDay, valueDay, holidayTableMgr)) {
                return tenorName;
            }
        }
        
        return null;
    }

    /**
     * Return an alias for a Currency Pair and two values dates.
     * 
     * @return null if the Day is not close to a tenor.
     */
    public static String getSwapTenorAlias(final Currency baseCurrency, final Currency counterCurrency, final Day tradeDay, final Day spotDay, final Day nearDay, final Day farDay, HolidayTableMgr holidayTableMgr) {
        // If one leg is spot, the alias is the other leg's tenor, so spot against 1M gives '1M'.
        // If both legs are spot, the answer is 'SPOT'. Otherwise both legs must match a canonical
        // tenor, and they are joined as near/far, e.g. '1W/1M'.
        if (nearDay.equals(spotDay)) {
            return getTenor(baseCurrency, counterCurrency, farDay, tradeDay, spotDay, null, holidayTableMgr);
        } else if (farDay.equals(spotDay)) {
            return getTenor(baseCurrency, counterCurrency, nearDay, tradeDay, spotDay, null, holidayTableMgr);
        }
        final String nt = getTenor(baseCurrency, counterCurrency, nearDay, tradeDay, spotDay, null, holidayTableMgr);
        final String ft = getTenor(baseCurrency, counterCurrency, farDay, tradeDay, spotDay, null, holidayTableMgr);
        return nt != null && ft != null ? nt + "/" + ft : null;
    }
    
    public static String getSwapTenorAlias(final CurrencyPair pair, final Day refDay, final Day nearDay, final Day farDay, HolidayTableMgr holidayTableMgr) {
        // Spot is computed here only for the leg comparison; getTenor works it out again for each
        // leg it checks.
        final Day spotDay = getSpotDay(pair, refDay, holidayTableMgr);
        if (nearDay.equals(spotDay)) {
            return getTenor(pair, farDay, refDay, null, holidayTableMgr);
        } else if (farDay.equals(spotDay)) {
            return getTenor(pair, nearDay, refDay, null, holidayTableMgr);
        }
        final String nt = getTenor(pair, nearDay, refDay, null, holidayTableMgr);
        final String ft = getTenor(pair, farDay, refDay, null, holidayTableMgr);
        return nt != null && ft != null ? nt + "/" + ft : null;
    }
    
    /**
     * True when the next business day after valueDay falls in a different month. That day comes
     * from a count of 1, which rolls on the pair's table with USD added for crosses. E.g. a spot
     * on the last business day of a month returns true.
     */
    private static boolean isLastSpotDayOfMonth(final Currency baseCurrency, final Currency counterCurrency, final Day valueDay, HolidayTableMgr holidayTableMgr) {
        final Day succeedingSpotDay = applyForwardDayCount(baseCurrency, counterCurrency, 1, valueDay, holidayTableMgr);
        return valueDay.getMonth() != succeedingSpotDay.getMonth();
    }

}
