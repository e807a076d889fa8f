/*
 * Callback that receives each reported trade and whether it came from the initial snapshot.
 */
package com.tallero.api;

public interface TradeListener {
	void tradeReported(
		TalleroApi source,
		ExecutionReport report,
		boolean atInitialSnapshot);
}
