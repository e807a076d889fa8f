/*
 * Turns trade model events into ExecutionReport callbacks for one TradeListener. subscribe waits
 * for logon, then attaches to the session's shared trade model opened with the wide filter. Each
 * event is checked against the caller's narrow filter. dispose and unsubscribe detach the
 * listener, and a disposed translator skips a subscription that is still pending.
 */
package com.tallero.api;

import com.tallero.util.TradeModel;
import com.tallero.util.TradeQueryModel;
import com.tallero.util.event.TradeModelEvent;
import com.tallero.util.event.TradeModelEventListener;
import com.sydatro.gui.Disposable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ExceptionUtil;

import java.util.SortedSet;

final class TradeTranslator
	implements TradeModelEventListener, Disposable
{
   private final LoggingContext log = LoggingContext.Factory.create(getClass());

	private final TalleroApiImpl _api;
	private final TradeListener _target;

	/**
	 * One static filter shared by every translator, so all of them ask
	 * TradeModel.getSharedInstance for the same model; the narrow filter then picks events per
	 * subscriber.
	 */
	public static final TradeQueryModel wideFilter = new TradeQueryModel();
	static {
		wideFilter.setTrackingCurrentTradeDate(true);
	}

	private TradeModel _tradeModel;
	private TradeQueryModel _narrowFilter;
	/**
	 * Volatile because dispose may run on a different thread from the deferred subscribe task that
	 * reads it.
	 */
	private volatile boolean _disposed;

	static TradeTranslator get(TalleroApiImpl api, TradeListener target) {
		return new TradeTranslator(api, target);
	}

	private TradeTranslator(TalleroApiImpl api, TradeListener target) {
		_api = api;
		_target = target;
	}

	public void dispose() {
		_disposed = true;
		if (_tradeModel != null) {
			_tradeModel.removeTradeModelEventListener(this);
			_tradeModel = null;
		}
	}

	public void subscribe(final TradeQueryModel filter) {
		_api._session.invokeAfterLogon(new Runnable() {
			// Checked when the task runs, so a dispose that happens between subscribe and logon
			// stops the subscription.
			public void run() { if (!_disposed) subscribeNow(filter); }});
	}

	final void subscribeNow(TradeQueryModel filter) {

		_narrowFilter = filter;

		_tradeModel = TradeModel.getSharedInstance(_api._session, wideFilter);
		// If the model has finished starting, its current events are replayed right away with
		// atInitialSnapshot true; the listener is added only after that.
		if (!_tradeModel.isStarting())
			tradeModelInitialFresh(_tradeModel, _tradeModel.getEvents());
		_tradeModel.addTradeModelEventListener(this, 0);
	}

	/**
	 * Disposes later on the session thread.
	 */
	public void unsubscribe() {
		_api._session.invokeLater(new Runnable() {
			public void run() { dispose(); }});
	}

	public void tradeModelInitialFresh (
			TradeModel salesModel, SortedSet<TradeModelEvent> events)
	{
		ExecutionReportImpl rpt;
		for (TradeModelEvent evt : events)
			if (_narrowFilter.matches(evt))
				if ((rpt = ExecutionReportImpl.get(evt)) != null)
				{
					// A listener's RuntimeException is passed to ExceptionUtil, so the remaining
					// events in the loop are still delivered.
					try { _target.tradeReported(_api, rpt, true); }
					catch (RuntimeException ex) {
						 ExceptionUtil.handleExceptionOrLog(ex, log); }
				}
	}

	public void tradeModelEventAdded(TradeModel salesModel, TradeModelEvent evt) {
		ExecutionReportImpl rpt;
		// Events that miss the narrow filter, or for which ExecutionReportImpl.get returns null,
		// are dropped without a callback.
		if (_narrowFilter.matches(evt))
			if ((rpt = ExecutionReportImpl.get(evt)) != null)
			{
				try { _target.tradeReported(_api, rpt, false); }
				catch (RuntimeException ex) {
					 ExceptionUtil.handleExceptionOrLog(ex, log); }
			}
	}

	/**
	 * Updates and expiries are ignored, so each listener hears about a trade only when it is added
	 * or when it appears in the initial snapshot.
	 */
	public void tradeModelEventUpdated(TradeModel salesModel, TradeModelEvent evt) { }

	public void tradeModelEventExpired(TradeModel salesModel, TradeModelEvent evt) { }

	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
		   return false;
		final TradeTranslator other = (TradeTranslator) obj;
		// Equality compares the api and the target by reference, and hashCode uses identity
		// hashes, so two translators for the same pair are equal whatever their filters or state.
		return (_api == other._api && _target == other._target);
	}

	@Override public int hashCode() {
		return (31 * System.identityHashCode(_api) + System.identityHashCode(_target));
	}

}
