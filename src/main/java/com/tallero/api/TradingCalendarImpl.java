/*
 * Adapts a session-bound com.tallero.util.TradingCalendar to the string-based TradingCalendar
 * interface. Each date query splits the symbol into its first and second currency, asks the
 * wrapped calendar for a Day, and returns day.toString(). A null Day becomes a null result.
 * dispose disconnects the wrapped calendar.
 */
package com.tallero.api;

import com.tallero.util.SymbolUtil;
import com.sydatro.client.Session;
import com.sydatro.gui.Disposable;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

/*package*/ class TradingCalendarImpl
	implements TradingCalendar, Disposable
{
	private final com.tallero.util.TradingCalendar _cal;

	/*package*/ TradingCalendarImpl (Session session) {
		_cal = new com.tallero.util.TradingCalendar(session);
	}

	public void dispose() {
		// Disconnects the wrapped calendar.
		_cal.disconnect();
	}

	public String getTradeDate() {
		Day day = _cal.getTradeDay();
		if (day == null)
			return null;
		return day.toString();
	}

	public String getSpotDate(String symbol) {
		// The symbol's first currency is passed as the bought currency and its second as the sold
		// currency, in that order.
		Currency bought = SymbolUtil.getFirstCurrencyOf(symbol);
		Currency sold   = SymbolUtil.getSecondCurrencyOf(symbol);
		// Spot is the value day looked up with the SPOT tenor.
		Day day = _cal.getValueDay(bought, sold, SPOT);
		// A null day returns null and does not throw, so callers must check the result for null.
		if (day == null)
			return null;
		return day.toString();
	}

	public String getNearDate(String symbol, String tenor) {
		Currency bought = SymbolUtil.getFirstCurrencyOf(symbol);
		Currency sold   = SymbolUtil.getSecondCurrencyOf(symbol);
		Day day = _cal.getNearDay(bought, sold, tenor);
		if (day == null)
			return null;
		return day.toString();
	}

	public String getFarDate(String symbol, String tenor) {
		Currency bought = SymbolUtil.getFirstCurrencyOf(symbol);
		Currency sold   = SymbolUtil.getSecondCurrencyOf(symbol);
		Day day = _cal.getFarDay(bought, sold, tenor);
		if (day == null)
			return null;
		return day.toString();
	}

}
