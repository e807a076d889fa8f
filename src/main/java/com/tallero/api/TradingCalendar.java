/*
 * Read-only calendar queries for the trade date and the value dates of a currency pair. Every
 * result is a String.
 */
package com.tallero.api;

import com.tallero.util.TradingSessionUtil;

import java.util.Set;

public interface TradingCalendar {

	/**
	 * Tenor name that TradingCalendarImpl uses to look up the spot value date.
	 */
	public static final String SPOT = "SPOT";

	public static final Set<String> TENOR_NAMES = TradingSessionUtil.TENOR_NAMES;

	public static final Set<String> CANONICAL_TENOR_NAMES =
			TradingSessionUtil.CANONICAL_TENOR_NAMES;

	String getTradeDate();

	String getSpotDate(String symbol);

	String getNearDate(String symbol, String tenor);

	String getFarDate(String symbol, String tenor);

}
